/*
 * Mirrors SdkEnvironment by constant name. valueOf throws IllegalArgumentException for any name
 * missing here.
 */
package com.welnolin.idcheckio.sdk.bean

internal enum class SdkEnvironmentInternal {
    LOCALHOST,AQUILA, VAGONBREI, VOLANS, QUALIF, QUALIF_FEATURE, DEMO, PREPROD, PROD;

    companion object {
        fun fromSdkEnvironment(input: SdkEnvironment) = valueOf(input.name)
    }
}
