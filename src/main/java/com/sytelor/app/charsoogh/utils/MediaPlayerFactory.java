package com.sytelor.app.charsoogh.utils;

import android.content.Context;
import android.net.Uri;

import com.sytelor.app.android.R;

import f.e.a.b.i1.l_2;
import f.e.a.b.i1.n_2;
import f.e.a.b.j1.h0;
import f.e.a.b.o0;
import f.e.a.b.t;
import f.e.a.b.w;
import f.e.a.b.w0;
import f.e.a.b.x;
import f.e.a.b.y;

public class MediaPlayerFactory {

    public x buildPlayer(Context context, String videoUrl){
        // Uri.parse does not validate, so a malformed URL fails only when the player loads it.
        Uri mp4VideoUri = Uri.parse(videoUrl);

        w0 mPlayer = y.f(context,new f.e.a.b.h1.d_2(),new t());

        new l_2();
        String appName = context.getString(R.string.app_name);
        String userAgent = h0.N(context, appName);

        n_2 dataSourceFactory = new n_2( userAgent, null,8000,8000, true);

        f.e.a.b.f1.n_2.b mediaSourceFactory = new f.e.a.b.f1.n_2.b(dataSourceFactory);

        mPlayer.x(mediaSourceFactory.a(mp4VideoUri));

        mPlayer.d(false);

        // Errors reaching this listener are only printed. The caller is not told.
        mPlayer.A(new o0.a() {
            @Override
            public void n(w error) {
                error.printStackTrace();
            }
        });

        return mPlayer;
    }

}
