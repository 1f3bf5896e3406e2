/*
 * Boots the app through Tinker, passing the names of its application delegate class and loader
 * class.
 */
package com.tordetia.ebook.app;

import com.tencent.tinker.loader.app.TinkerApplication;

public class SampleApplication extends TinkerApplication {

    public SampleApplication() {
        super(7, "com.tordetia.ebook.app.tinker.SampleApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }

}
