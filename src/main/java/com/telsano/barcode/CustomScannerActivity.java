package com.telsano.barcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The capture screen that MainActivity starts through IntentIntegrator. The library's
 * CaptureActivity scans and returns the result; the manifest lets the orientation follow the device.
 */
public class CustomScannerActivity extends CaptureActivity {
}
