/*
 * Declares JNA bindings for three wide-character SetupAPI calls, loaded once through the
 * companion's INSTANCE. Each call takes a native buffer as a Pointer plus its size. The size
 * needed is reported back through an IntByReference. Each returns true on success.
 */
package vet.inpulse.miroza.desktop.util

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.SetupApi
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Wide-string SetupAPI functions loaded from setupapi.dll.
 */
internal interface SetupApiExt : StdCallLibrary {

    fun SetupDiClassGuidsFromNameW(
        classNameWStr: Pointer,
        classGuidList: Array<Guid.GUID>,
        classGuidListSize: Int,
        requiredSize: IntByReference,
    ): Boolean

    /**
     * deviceInstanceIdSize counts UTF-16 characters, not bytes, so callers pass half the buffer's
     * byte size.
     */
    fun SetupDiGetDeviceInstanceIdW(
        deviceInfoSet: WinNT.HANDLE,
        deviceInfoData: SetupApi.SP_DEVINFO_DATA,
        deviceInstanceIdWStr: Pointer,
        deviceInstanceIdSize: Int,
        requiredSize: IntByReference,
    ): Boolean

    /**
     * propertyBufferSize is in bytes; the type and size outputs are nullable so callers can pass
     * null for either.
     */
    fun SetupDiGetDeviceRegistryPropertyW(
        deviceInfoSet: WinNT.HANDLE,
        deviceInfoData: SetupApi.SP_DEVINFO_DATA,
        property: Int,
        propertyRegDataType: IntByReference?,
        propertyBuffer: Pointer?,
        propertyBufferSize: Int,
        requiredSize: IntByReference?
    ): Boolean

    companion object {
        /**
         * Native.load binds the interface when the companion is first accessed, using the W32
         * default options.
         */
        val INSTANCE: SetupApiExt = Native.load(
            "setupapi",
            SetupApiExt::class.java,
            W32APIOptions.DEFAULT_OPTIONS
        )
    }
}
