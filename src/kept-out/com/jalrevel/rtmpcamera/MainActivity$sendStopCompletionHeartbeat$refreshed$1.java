/*
 * Wraps an AutoliveDeviceApi instance as a Function2 over two strings, so the caller can pass its
 * refreezeHeartbeatBody method around as a value.
 */
package com.jalrevel.rtmpcamera;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to AutoliveDeviceApi.refreezeHeartbeatBody on a given API instance.
final class MainActivity$sendStopCompletionHeartbeat$refreshed$1 extends FunctionReferenceImpl implements Function2<String, String, String> {
    MainActivity$sendStopCompletionHeartbeat$refreshed$1(Object obj) {
        // The arity and JVM signature describe the target for reflection and reference equality;
        // obj becomes the receiver.
        super(2, obj, AutoliveDeviceApi.class, "refreezeHeartbeatBody", "refreezeHeartbeatBody$app_debug(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", 0);
    }

    @Override // kotlin.jvm.functions.Function2
    public final String invoke(String p0, String p1) {
        // A null p0 throws before the API is called; p1 is passed on without a check.
        Intrinsics.checkNotNullParameter(p0, "p0");
        return ((AutoliveDeviceApi) this.receiver).refreezeHeartbeatBody$app_debug(p0, p1);
    }
}
