/*
 * Pairs a USB interface with the in and out endpoints chosen on it.
 */
package com.taldevik.launcher.glasses

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

data class RayNeoEndpointSelection(val usbInterface: UsbInterface, val inEndpoint: UsbEndpoint, val outEndpoint: UsbEndpoint)
