/*
 * Three outcomes of reading the realtime entry: absent, present but rejected, or validated.
 */
package com.jalrevel.rtmpcamera

sealed interface AutoliveRealtimeDescriptorUpdate {
    data object Missing : AutoliveRealtimeDescriptorUpdate
    data object Invalid : AutoliveRealtimeDescriptorUpdate
    data class Valid(val descriptor: AutoliveRealtimeDescriptor) : AutoliveRealtimeDescriptorUpdate
}
