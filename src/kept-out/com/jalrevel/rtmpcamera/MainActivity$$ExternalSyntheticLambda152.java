/*
 * Holds a MainActivity, a capture completion, two flags, a court id, a managed capture profile, a
 * JSON claim and a mode flag. On invoke it forwards all eight values, plus the callback's
 * argument, to one static MainActivity method and returns that method's result.
 */
package com.jalrevel.rtmpcamera;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Every captured value is final and set once by the constructor, so repeated invocations always
 * see the same inputs.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda152 implements Function1 {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AutoliveCaptureCompletion f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ MainActivity.ManagedCaptureProfile f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ boolean f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda152(MainActivity mainActivity, AutoliveCaptureCompletion completion, boolean live, boolean postEvent, String courtId, MainActivity.ManagedCaptureProfile autoProfile, JSONObject autoLiveClaim, boolean autoMode) {
        this.f$0 = mainActivity;
        this.f$1 = completion;
        this.f$2 = live;
        this.f$3 = postEvent;
        this.f$4 = courtId;
        this.f$5 = autoProfile;
        this.f$6 = autoLiveClaim;
        this.f$7 = autoMode;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument is cast to Boolean, so any other type throws ClassCastException, while null
        // passes through unchanged.
        return MainActivity.$r8$lambda$9YFv63CbrQv_R4wJzFEpjrmj158(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, (Boolean) obj);
    }
}
