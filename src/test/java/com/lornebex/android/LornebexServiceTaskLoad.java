package com.lornebex.android;

import android.content.Context;

import com.lornebex.android.Data.LornebexService;

/** Stores board 10's tasks 42 and 44 as the board screen would have before a task screen opens. */
final class LornebexServiceTaskLoad {
    static void load(Context context) throws InterruptedException {
        LornebexService.getTaskDetails(context, 0, 10, 42, true, false);
        LornebexService.getTaskDetails(context, 0, 10, 44, true, false);
        ServerTestBase.settle();
    }

    private LornebexServiceTaskLoad() {
    }
}
