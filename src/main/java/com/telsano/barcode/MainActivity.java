/*
 * Keeps a history of product serial numbers, entered by hand through a dialog or read by a ZXing
 * scan, and opens each one in WebBarcodeActivity. Both input paths pass the text through
 * CheckSerialNumber, store an accepted value in a private SharedPreferences file keyed by a
 * "yyyy-MM-dd HH:mm:ss" timestamp, then call UpdateListView. UpdateListView rebuilds data as the
 * timestamp keys, newest first, and binds them to the ListView, so a tapped row's position indexes
 * data to find the stored serial. A scan result arrives later in onActivityResult, after
 * initiateScan hands control to CustomScannerActivity.
 */
package com.telsano.barcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final String EVENT_FILE = "EVENT_FILE";
    /**
     * Holds the history: each key is a save time and each value an accepted serial. It is assigned
     * in onCreate, so the listeners and UpdateListView depend on onCreate having run.
     */
    SharedPreferences sharedEvent = null;

    private static final String TAG = "MainActivity";

    ImageView imageViewQR;
    ListView listViewEvent;

    /**
     * Timestamp keys in the order the list shows them; UpdateListView refills it and
     * onClickListView reads it, so list positions and indices must stay aligned.
     */
    ArrayList<String> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        sharedEvent = getSharedPreferences(EVENT_FILE, MODE_PRIVATE);

        // data must exist before UpdateListView runs, because that method clears and refills it.
        data = new ArrayList<>();
        listViewEvent = findViewById(R.id.listEvent);
        imageViewQR = findViewById(R.id.imageViewQR);
        listViewEvent.setOnItemClickListener(onClickListView);

        // Shows any history saved in earlier sessions.
        UpdateListView();
    }

    public void GenQRCode(String data){
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encodes the text as a 200 by 200 QR matrix; an encoding failure is only printed, and
            // the image view keeps its previous bitmap.
            BitMatrix bitMatrix = multiFormatWriter.encode(data, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            imageViewQR.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null when the request code is not the scanner's, and that result is passed to
        // the superclass.
        IntentResult result =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if( result != null) {
            if(result.getContents() != null) {
                String qrcode = result.getContents();
                // An empty scan is dropped without any message.
                if (!qrcode.equals("")) {
                    //check serial number
                    String uri = CheckSerialNumber(qrcode);
                    //input serial number to file
                    if(uri.length() > 1) {
                        //get dateTime
                        Date date = new Date();

                        // CheckSerialNumber returns an empty string on rejection, so only accepted
                        // serials get this far. Keys have one-second resolution, so two saves in
                        // the same second share a key and the later value replaces the earlier
                        // one.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String strCurrDate = dateFormat.format(date);
                        //add item to file
                        sharedEvent.edit().putString(strCurrDate, uri).commit();

                        //update listview
                        UpdateListView();

                        //connect to web
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        // The serial is already stored at this point, so going offline only skips
                        // opening the web page.
                        if (networkInfo != null && networkInfo.isConnected() == true) {
                            if (uri.length() > 1) {
                                Intent in = new Intent(MainActivity.this, WebBarcodeActivity.class);
                                in.putExtra("uri", uri);
                                startActivity(in);
                            }
                            else {
                                Toast.makeText(this, getResources().getString(R.string.noncompany_product_serial_number), Toast.LENGTH_SHORT).show();
                            }//end uri.length
                        }
                        else {
                            Toast.makeText(this, "make sure you have connected the internet", Toast.LENGTH_SHORT).show();
                        }//end networkInfo
                    }

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * update listview
     */
    void UpdateListView () {
        //get data from file
        int size = sharedEvent.getAll().size();

        // Cleared first so that removed entries, or an emptied file, leave no old keys behind.
        data.clear();

        if(size > 0) {
            Map<String, ?> events = sharedEvent.getAll();
            List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

            //get all data on file
            for (String key : events.keySet()) {
                data.add(key);
            }

            //order and descending
            Collections.sort(data, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Sorts newest first: for keys at 10:00:00 and 10:00:05 the earlier one
                    // returns 1 and moves after the later one. The comparator never returns 0, and
                    // a key that fails to parse gives -1.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date d1 = format.parse(o1);
                        Date d2 = format.parse(o2);
                        //d1 < d2 返回正数, 对换
                        if (d1.getTime() < d2.getTime()) {
                            return 1;
                        }
                        return -1;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return -1;
                }
            });

            // With 101 stored keys, size-1 is 100, the index of the oldest key after sorting. That
            // key is removed from both the file and data, so each call trims only one entry.
            if(size > 100) { //max size
                sharedEvent.edit().remove(data.get(size-1)).commit();
                data.remove(size-1);
            }

            // Rows follow data's order, which keeps each list position matching data.get(position)
            // in onClickListView.
            for (String key : data) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("time", key);
                row.put("serial", sharedEvent.getString(key, ""));
                dataList.add(row);
            }
            SimpleAdapter adapter = new SimpleAdapter(this, dataList, R.layout.style_listview,
                    new String[]{"time", "serial"}, new int[]{R.id.tvTime, R.id.tvSerial});
            listViewEvent.setAdapter(adapter);
        }
        else {
            listViewEvent.setAdapter(null);
        }
    }


    /**
     * check scanner serial number
     */
    String CheckSerialNumber (String serial) {
        // Works on bytes from the platform default charset, so size counts bytes, not characters.
        byte[] serialBytes = serial.getBytes();
        int[] checkedBytes = new int[12];
        int size = serialBytes.length;
        // Twelve or more bytes go through the checksum, 8 to 11 bytes are returned unchanged, and
        // fewer than 8 give the empty string that callers treat as rejection.
        if(size >= 12) {
            int i;
            // With more than 12 bytes the first byte is skipped and bytes 1 to 12 are checked; any
            // bytes after those are ignored.
            if(size > 12) {
                for(i = 0; i < 12; i ++) {
                    checkedBytes[i] = serialBytes[i+1]&0xff;
                }
            }
            else {
                for(i = 0; i < 12; i ++) {
                    checkedBytes[i] = serialBytes[i]&0xff;
                }
            }


            // Adds the 12 values, each masked to the range 0 to 255.
            float sum = 0;
            for(i = 0; i < 12; i ++) {
                sum = sum + checkedBytes[i];
            }
            // checksum excludes the two check digits at positions 1 and 5
            sum = sum - checkedBytes[1] - checkedBytes[5] - 67 - 76 - 82 - 255;
            // Example: if the subtraction leaves 10, then 10/7*100 is about 142.857, which
            // truncates to 142, giving a tens digit of 4 and a units digit of 2.
            sum = sum / 7 * 100;

            i = (int)sum;
            i = (i/10) % 10;
            // Adding 48 turns a digit from 0 to 9 into its ASCII character code, so 4 becomes '4',
            // which is 52.
            int tensChar = i + 48;
            i = (int)sum;
            i = i % 10;
            int unitsChar = i + 48;

            // Byte 1 must equal the units character and byte 5 the tens character, so in the
            // example they must be '2' and '4'.
            if((checkedBytes[1] == unitsChar) && (checkedBytes[5] == tensChar)) {
                if(size > 12) {
                    // Drops the leading byte and keeps the 12 checked bytes after it.
                    return new String(serialBytes, 1, 12);
                }
                else {
                    return serial;
                }
            }
            else {
                return "";
            }
        }
        else if(size >= 8) {

            // Inputs of 8 to 11 bytes skip the checksum entirely.
            return serial;
        }
        return "";
    }

    //button listener
    private BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_input:
                    // Final so that the OK listener can read the typed text when the button is
                    // pressed.
                    final EditText input = new EditText(MainActivity.this);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getResources().getString(R.string.dialog_product_serial))
                            .setView(input)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String qrcode = input.getText().toString();

                                    //check serial number
                                    String uri = CheckSerialNumber(qrcode);
                                    // Unlike the scan path, this path opens the web page without
                                    // first checking connectivity.
                                    if(uri.length() > 1) {
                                        //get dateTime
                                        Date date = new Date();

                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        String strCurrDate = dateFormat.format(date);

                                        sharedEvent.edit().putString(strCurrDate, uri).commit();

                                        //update listview
                                        UpdateListView();

                                        Intent in = new Intent(MainActivity.this, WebBarcodeActivity.class);
                                        in.putExtra("uri", uri);
                                        startActivity(in);
                                    }
                                    else {
                                        // Shown when CheckSerialNumber rejects the typed text;
                                        // nothing is stored in that case.
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.noncompany_product_serial_number), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                    dialog.show();
                    return true;

                case R.id.navigation_scan:
                   IntentIntegrator intentIntegrator = new IntentIntegrator(MainActivity.this);

                    // Lets the capture screen follow device rotation.
                    intentIntegrator.setOrientationLocked(false);
                   //initiate scan with our custom scan activity
                    intentIntegrator.setCaptureActivity(CustomScannerActivity.class);
                    // The scan result comes back through onActivityResult.
                    intentIntegrator.initiateScan();
                    return true;

                case R.id.navigation_event_clear:
                    // Erases every stored entry, then refreshes so the list shows nothing.
                    sharedEvent.edit().clear().commit();
                    UpdateListView();
                    return true;
            }
            // Returning false means the navigation view does not mark an unhandled item as
            // selected.
            return false;
        }
    };

    private AdapterView.OnItemClickListener onClickListView = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //connect to web
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected() == true) {
                Intent in = new Intent(MainActivity.this, WebBarcodeActivity.class);
                // position indexes data, whose order UpdateListView keeps matched to the rows; a
                // key missing from the file gives an empty uri.
                in.putExtra("uri", sharedEvent.getString(data.get(position), ""));
                startActivity(in);
            }
            else {
                Toast.makeText(MainActivity.this, "make sure you have connected the internet", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
