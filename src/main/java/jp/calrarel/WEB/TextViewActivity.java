/*
 * Shows a text file named by the intent extra "txtPath" in a scrolling TextView, with the file
 * name as the title. The file is read as UTF-8.
 */
package jp.calrarel.WEB;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import jp.calrarel.SSO.CommonFunction;

/**
 * テキストファイルの表示（extra "txtPath" のファイル）
 */
public class TextViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("txtPath");
		TextView textView = new TextView(this);
		StringBuilder text = new StringBuilder();
		// Try-with-resources closes the reader even when reading fails partway.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so each line gets "\n" again, and the text
				// ends with a newline after the last line.
				text.append(line).append("\n");
			}
		} catch (Exception e) {
			// After a failure only the log records it; the lines read before the failure are still
			// shown.
			CommonFunction.GenerateLog(e.getMessage());
		}
		textView.setText(text);
		setTitle(new File(path).getName());
		// A ScrollView wraps the TextView so that long files can be scrolled.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}
}
