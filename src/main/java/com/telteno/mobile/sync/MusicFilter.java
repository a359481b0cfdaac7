/*
 * Search filter that limits results to audio content. A static initializer builds a fixed SQL
 * condition on the contentType column, which appendSummary adds to a caller's query text.
 * getSummary gives a localized title for display.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ContentTypeRegistry;
import com.telteno.mobile.sync.database.FilterBase;

import java.util.ArrayList;
import java.util.List;

public final class MusicFilter extends FilterBase {
   /// preset content types to search for
   private static String filterDescription;
   /**
    * Filled once at class load with every registered content type name whose registry lookup gives
    * the audio content type.
    */
   private static ArrayList audioIds = new ArrayList();
   static {
      // collect the names of all known audio content types
      for (String contentTypeName : (List<String>) ContentTypeRegistry.getTypeNames()) {
         if (ContentTypeRegistry.forName(contentTypeName) == ContentType.MEDIA_AUDIO) {
            audioIds.add(contentTypeName);
         }
      }
      StringBuilder filterBuffer;
      (filterBuffer = new StringBuilder()).append("(");
      filterBuffer.append("contentType = ").append(ContentType.MEDIA_AUDIO.getCode());
      // If the audio code were 7, the stored description would be "(contentType = 7)".
      filterDescription = filterBuffer.append(")").toString();
   }

   @Override
   public final void appendSummary(StringBuilder input) {
      // appends the music filter clause
      input.append(filterDescription);
   }

   @Override
   public final String getSummary(Context ctx) {
      return ctx.getString(R.string.FILTERS_SELECT_MUSIC_TITLE);
   }
}
