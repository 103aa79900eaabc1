// Stand-in for the MuPDF viewer's MuPDFActivity (a PDF renderer, not served by any registry).
// Started with ACTION_VIEW and the Uri of a PDF file, it is a plain screen that shows which file
// it was asked to show and its size; it renders nothing.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String path = uri == null ? "" : uri.getPath();
        File file = new File(path == null ? "" : path);
        setTitle(file.getName());
        TextView text = new TextView(this);
        text.setText(path + "\n" + (file.isFile() ? file.length() + " bytes" : "not found"));
        setContentView(text);
    }
}
