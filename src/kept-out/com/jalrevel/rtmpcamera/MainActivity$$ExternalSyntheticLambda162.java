/*
 * Captures a MainActivity, an overall status code, a process state, an AutoliveDeviceApi response,
 * a pairing code, a thermal config object and a device mode list. On invoke it passes them, with
 * the Boolean argument, to a static MainActivity method and returns that method's result.
 */
package com.jalrevel.rtmpcamera;

import java.util.List;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda162 implements Function1 {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ AutoliveDeviceApi.Response f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ List f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda162(MainActivity mainActivity, int overallStatus, String processState, AutoliveDeviceApi.Response response, String pairingCode, JSONObject thermalConfig, List deviceModes) {
        this.f$0 = mainActivity;
        this.f$1 = overallStatus;
        this.f$2 = processState;
        this.f$3 = response;
        this.f$4 = pairingCode;
        this.f$5 = thermalConfig;
        this.f$6 = deviceModes;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument order here must match that method's parameter order; a non-Boolean argument
        // fails the cast.
        return MainActivity.$r8$lambda$L_BakNRBcawI8TxUfT8vFLrF4Bg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, (Boolean) obj);
    }
}
