/*
 * Scans a code with the camera, sends it with the app's version to a web service, and decides from
 * the reply whether the installed app is still valid. onCreate asks for the camera permission and
 * shows the main layout. scannerCodeDocument then swaps in a ZXingScannerView, whose result
 * handler builds the request key and starts VerificationTask on the UI thread. The task fetches a
 * JSON reply in the background and leaves either a text or a fixed error message in resultat.
 * onPostExecute restores the main layout, reads an expiry date from that text, and for a past or
 * close date opens a dialog offering a download.
 */
package com.example.verification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * resultCode and resultat are plain fields shared between the scan handler, the background task
 * and onPostExecute, so they rely on AsyncTask running onPreExecute, doInBackground and
 * onPostExecute in that order.
 */
public class MainActivity extends AppCompatActivity
{

    /**
     * Stays null until scannerCodeDocument runs, which is why onPause checks it; each scan request
     * builds a new view.
     */
    private ZXingScannerView scannerView;

    private TextView myTextv;

    /**
     * Request key appended to the API base URL: the padded version code, the version name, then
     * the scanned text.
     */
    String resultCode;

    public int getVersionNumber()
    {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber)
    {
        this.versionNumber = versionNumber;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    /**
     * Shared by every expiry dialog in onPostExecute. The positive button opens the download
     * address with an ACTION_VIEW intent, leaving the choice of app to the system, and the
     * negative button only lets the dialog close.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://downloads.example/images/APK/appverification.apk"));
                    context.startActivity(viewIntent);
                    //Yes button clicked
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Cleared in onPreExecute and filled by doInBackground, with either the last JSON pair or one
     * of the fixed messages that onPostExecute compares against.
     */
    private String resultat =null;

    /**
     * Refreshed from PackageInfo in onCreate, scannerCodeDocument and handleResult; the defaults
     * remain only if every lookup fails.
     */
    private int versionNumber = 0;
    private String versionName = "";

    /**
     * Gives the inner listener and task classes a handle to this activity for intents, dialogs and
     * system services.
     */
    private Context context = this;

    private final String TAG = "Debug_MainActivity";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera request.
     */
    private final int MY_PERMISSIONS_REQUEST_USE_CAMERA = 175;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The request is asynchronous: onCreate goes on at once and the answer arrives later
            // in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission not available requesting permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_USE_CAMERA);
            } else {
                Log.d(TAG, "Permission has already granted");
            }

            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
            versionNumber = pinfo.versionCode;
            versionName = pinfo.versionName;


            // Because the call sits inside the try, an exception in any earlier step leaves the
            // activity without this layout.
            setContentView(R.layout.activity_main);
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }
    }


    /**
     * Performs the same check and request as the start of onCreate.
     */
    private void checkCameraPermission(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission not available requesting permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_USE_CAMERA);
        } else {
            Log.d(TAG, "Permission has already granted");
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled, and its outcome is just logged; nothing here enables
        // or disables scanning.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_USE_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "permission was granted! Do your stuff");

                }  else {
                    Log.d(TAG, "permission denied! Disable the function related with permission.");
                }
                return;
            }
        }
    }


    /**
     * Its View parameter is not read. It replaces the whole screen with the scanner, so the main
     * layout returns only when VerificationTask finishes.
     */
    public void scannerCodeDocument(View view) {

        try {

            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = pinfo.versionCode;
            versionName = pinfo.versionName;
        } catch (Exception ex) {
        }


            String Versioninfo = "";

            if(versionNumber <10){
                Versioninfo = Versioninfo+"0"+versionNumber+versionName;
            }else{
                Versioninfo = versionNumber+versionName;
            }
            scannerView = new ZXingScannerView(this);
            // The handler is attached before startCamera so that the first decoded code already
            // reaches handleResult.
            scannerView.setResultHandler(new ZXingScannerResultHandler());
            setContentView(scannerView);
            scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera whenever the activity leaves the foreground, but only once a scanner
        // has been created.
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    public String getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(String resultCode)
    {
        this.resultCode = resultCode;
    }

    public String getResultat()
    {
        return resultat;
    }

    public void setResultat(String resultat)
    {
        this.resultat = resultat;
    }

    /**
     * Turns each decoded code into resultCode and starts one verification request for it.
     */
    class ZXingScannerResultHandler implements ZXingScannerView.ResultHandler {


        private int con;
        JsonReader jsonReader ;
        @Override
        public void handleResult(Result result)
        {
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionNumber = pinfo.versionCode;
                versionName = pinfo.versionName;
            } catch (Exception ex) {
            }


            String Versioninfo ="";

            // Pads the version code to two digits before the name is added: code 7 with name 1.2
            // gives 071.2, while code 12 gives 121.2.
            if(versionNumber <10){
                Versioninfo = Versioninfo+"0"+ versionNumber+versionName;
            }else{
                Versioninfo = versionNumber+versionName;
            }

            // The string form of the ZXing Result is appended after the version prefix.
            setResultCode(Versioninfo+result);

            Runnable startVerification = new Runnable(){
                @Override
                public void run()
                {
                    new VerificationTask().execute();
                }
            };
            // AsyncTask must be executed from the UI thread, so the task is started through
            // runOnUiThread instead of being called here directly.
            runOnUiThread(startVerification);
        }

    }


    /**
     * Performs the HTTP lookup for resultCode off the UI thread, then updates the screen and shows
     * any expiry dialog in onPostExecute.
     */
    private class VerificationTask extends AsyncTask<Void, Integer, Void> {
        JsonReader jsonReader ;
        private int con = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the previous outcome so that a reply from an earlier scan is not shown again.
            resultat = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // The key is concatenated onto the string resource as it is, without any URL
                // encoding.
                URL api = new URL(getString(R.string.api_url) + getResultCode());
                HttpURLConnection myConnection = (HttpURLConnection) api.openConnection();
                // 60000 ms is a 60-second limit on opening the connection; no read timeout is set.
                myConnection.setConnectTimeout(60000);
                myConnection.setRequestProperty("Accept", "application/json");
                // Asking for the response message sends the request, so the response code read on
                // the next line is already available.
                System.out.println("Afficher resultat "+api + " "+myConnection.getResponseMessage());
                con = myConnection.getResponseCode();
                System.out.println("Afficher resultat "+api + " "+con);
                if (con == 200) {

                    InputStream responseBody = myConnection.getInputStream();
                    InputStreamReader responseBodyReader = new InputStreamReader(responseBody, "UTF-8");
                    System.out.println("Afficher resultat "+resultat);
                    jsonReader = new JsonReader(responseBodyReader);
                    jsonReader.beginObject(); //Start processing the JSON object
                    // Each key/value pair replaces resultat rather than being added to it, so
                    // after the loop only the last pair remains. nextString requires every value
                    // to be a string or a number.
                    while (jsonReader.hasNext()){ //Loop through all keys

                        resultat = jsonReader.nextName() +" : "+jsonReader.nextString()+"\n";
                        System.out.println("Afficher resultat "+resultat);




                    }
                    jsonReader.close();
                }
                else {

                    // Maps non-200 codes to user messages by group: redirects and 304, client
                    // errors, and the 5xx server errors. Any other code gets the generic message.
                    if(con==301 || con==302 || con==303 || con ==304|| con==307)
                    {
                        resultat = "Redirection. r\u00e9essayez!";
                    }else {
                        if (con == 400 || con == 401 || con == 403 || con == 404 || con == 406 || con == 409 || con == 412 || con == 415 || con == 422) {
                            resultat = "Erreur de lecture ou format inconnu. R\u00e9essayez ou contactez les services ACME";
                        } else {
                            if (con == 500 || con == 501 || con == 502 || con == 503 || con == 504 || con == 505) {
                                resultat = "Erreur serveur. R\u00e9essayez ou contactez les services ACME";
                            } else {
                                resultat = "Une erreur inattendue est survennue. veuillez r\u00e9essayez ou contactez les services ACME";
                            }
                        }
                    }
                }
                myConnection.disconnect();
            }
            catch (Exception e)
            {

                // Any exception lands here, including JSON errors. A connected network gives the
                // connection-error message whichever way the second check goes; without a network
                // the offline message is used instead.
                if(haveInternetConnection()){
                    if(hasInternetConnectionM()){
                        resultat = "Eurreur de connection. R\u00e9essayez ou contactez les services ACME";

                    }else{
                        resultat = "Eurreur de connection. R\u00e9essayez ou contactez les services ACME";
                    }

                }else{
                    resultat = "Votre mobile est hors connexion r\u00e9seau ";
                    System.out.println("Afficher resultat de la connexion  "+resultat);

                    System.out.println(e.getMessage());

                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            Date todday = new Date();

            Date expiratiodat = new Date();

            // The scanner view was the content until now, so the main layout and its text view
            // have to be restored before anything is shown.
            setContentView(R.layout.activity_main);

            myTextv = findViewById(R.id.textView);

            // These literals must match the messages set in doInBackground; if a message is
            // changed there without changing it here, the error text falls through to date
            // parsing.
            if(getResultat().trim().toString().trim().equalsIgnoreCase("Redirection. r\u00e9essayez!".trim()) ||
                    getResultat().trim().toString().equalsIgnoreCase("Erreur de lecture ou format inconnu. R\u00e9essayez ou contactez les services ACME".trim()) ||
                    getResultat().toString().equalsIgnoreCase("Une erreur inattendue est survennue. veuillez r\u00e9essayez ou contactez les services ACME".trim()) ||
                    getResultat().trim().toString().contains("Eurreur de connection. R\u00e9essayez ou contactez les services ACME".trim()) ||
                    getResultat().toString().trim().contains("Erreur serveur. R\u00e9essayez ou contactez les services ACME".trim()) ||
                    getResultat().toString().trim().contains("Votre mobile est hors connexion r\u00e9seau".trim()))
            {
                myTextv.setText(getResultat());

                scannerView.stopCamera();

            }else{

                // Strict dd-MM-yyyy parsing rejects dates such as day 32 or month 13 instead of
                // rolling them into the next month or year.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

                formatter.setLenient(false);

                try {
                    // Characters 11 to 21 are exactly ten, the length of dd-MM-yyyy. If parsing
                    // fails, expiratiodat keeps its initial current-time value for the checks
                    // below.
                    expiratiodat = formatter.parse(getResultat().substring(11, 21).trim());
                    System.out.println(expiratiodat);

                } catch (ParseException e) {
                    myTextv.setText("Une erreur s'est produite veuillez consulter les services de l'ACME");
                    scannerView.stopCamera();
                    e.printStackTrace();
                }

                System.out.println("Aujourdh'hui" + formatter.format(todday));

                System.out.println("Date d'expirationi" + formatter.format(expiratiodat));

                // substring(0) returns the whole string, so this branch is taken only when the
                // entire result is 0.
                if (getResultat().substring(0).equalsIgnoreCase("0")) {

                    scannerView.stopCamera();

                    AlertDialog.Builder adb =new AlertDialog.Builder(context);
                    adb.setMessage("Votre application a expir\u00e9 depuis " +formatter.format(expiratiodat)+" Voullez-vous telecharger une nouvelle version?")
                            .setPositiveButton("Oui", dialogClickListener)
                            .setNegativeButton("Non", dialogClickListener).show().setCancelable(false);


                } else if(todday.after(expiratiodat)){

                    // Chosen when the current time is later than the parsed expiry date, which is
                    // midnight at the start of that day.
                    scannerView.stopCamera();

                    AlertDialog.Builder adb =new AlertDialog.Builder(context);
                    adb.setMessage("Votre application a expir\u00e9 depuis " +formatter.format(expiratiodat)+" Voullez-vous telecharger une nouvelle version?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show().setCancelable(false);



                }else{

                    // Milliseconds left until the expiry date.
                    long diff = expiratiodat.getTime() - todday.getTime();

                    // 86,400,000 ms per day with integer division, so 2.5 days left (216,000,000
                    // ms) counts as 2.
                    long nombre = diff/ (24 * 60 * 60 * 1000);

                    // With fewer than 30 whole days left (0 to 29), the text is shown and a dialog
                    // also offers the new version.
                    if(nombre < 30) {


                        // Everything after the date field, from index 21 on, is the text shown to
                        // the user.
                        myTextv.setText(getResultat().substring(21));

                            scannerView.stopCamera();

                            AlertDialog.Builder ab =new AlertDialog.Builder(context);
                        ab.setMessage("Votre application va expirer dans   "+nombre +" jours. Voullez-vous telecharger une nouvelle version?")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show().setCancelable(false);


                    }else{

                        myTextv.setText(getResultat().substring(21));

                        scannerView.stopCamera();

                    }

                }


            }




        }

        /**
         * Below API 23 it returns false without looking at any network. From API 23 on, it
         * requires the active network to report both internet access and validation.
         */
        @SuppressLint("NewApi")
        private boolean hasInternetConnectionM(){
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Network nw = connectivityManager.getActiveNetwork();
                NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
                return actNw != null && (actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
            else{
                return false;
            }


        }

        /**
         * True when an active network exists and is reported as both connected and available; its
         * result picks between the connection-error and offline messages.
         */
        private boolean haveInternetConnection(){
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
        }

    }

}
