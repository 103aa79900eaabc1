// Stand-in for the MuPDF viewer library's copy of android.os.AsyncTask (the library is not served
// by any registry). The platform's AsyncTask does the same work, so this hands on to it.
package com.artifex.mupdfdemo;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
