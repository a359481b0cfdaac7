package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseViewActivity extends FragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_view);

		findViewById(R.id.licenseUpButton).setOnClickListener(new LicenseCloseListener(this));

		View poweredByLogo = findViewById(R.id.poweredByLogo);
		if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
			// INVISIBLE keeps the logo's space in the layout.
			poweredByLogo.setVisibility(View.INVISIBLE);
		}

		TextView tv1 = (TextView) findViewById(R.id.copyright);
		tv1.setText(Html.fromHtml(readAssetFile("telteno_copyright.txt")) + "\n");

		String licenseContent = readAssetFile("codec_license.txt") + "\n\n\n" + readAssetFile("notice.txt");
		TextView tv2 = (TextView) findViewById(R.id.license);
		tv2.setText(licenseContent);
	}

	/**
	 * Reads an asset as UTF-8 line by line and ends every line with \n, so files with CRLF endings
	 * come back with \n endings. Returns null if the asset cannot be opened or read.
	 */
	private String readAssetFile(String filename) {
		try {

			InputStream is = getAssets().open(filename);
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder result = new StringBuilder();
			String line;
			do {
				line = inputReader.readLine();
				if (line == null) {
					break;
				}
				result.append(line).append("\n");
			} while (line != null);
			inputReader.close();
			return result.toString();
		} catch (FileNotFoundException fileNotFoundexception) {
			fileNotFoundexception.printStackTrace();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return null;
	}
}
