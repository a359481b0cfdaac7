/*
 * Checks the hand-written copies of drawable ids and of the ArrowView styleable against the
 * generated R class. The drawables are compared by reflection and the styleable field by field.
 */
package com.telteno.mobile.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

/**
 * The code hard-codes drawable and attribute ids; they must stay the ones aapt gives.
 */
public class ResourceIdsTest {

	/**
	 * Each public static field of DrawableIds must equal the R.drawable field with the same name,
	 * and a name missing from R ends the test with NoSuchFieldException. The count of 253 fails
	 * whenever fields are added or removed without updating it.
	 */
	@Test
	public void drawableIdsMatchGeneratedResources() throws Exception {
		int checked = 0;
		for (Field field : DrawableIds.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				assertEquals(field.getName(), R.drawable.class.getField(field.getName()).getInt(null), field.getInt(null));
				checked++;
			}
		}
		assertEquals(253, checked);
	}

	@Test
	public void arrowViewAttributesMatchGeneratedStyleable() {
		assertArrayEquals(R.styleable.ArrowView, ArrowViewAttributes.ArrowView);
		assertEquals(R.styleable.ArrowView_direction, ArrowViewAttributes.ArrowView_direction);
		assertEquals(R.styleable.ArrowView_verticalMargin, ArrowViewAttributes.ArrowView_verticalMargin);
		assertEquals(R.styleable.ArrowView_horizontalMargin, ArrowViewAttributes.ArrowView_horizontalMargin);
		assertEquals(R.styleable.ArrowView_rotation, ArrowViewAttributes.ArrowView_rotation);
	}
}
