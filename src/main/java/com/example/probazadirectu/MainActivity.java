/*
 * Runs a fullscreen, portrait, always-on board that shows a clock, the date and lesson details
 * fetched over HTTP. onCreate binds the views, starts one fetch and then starts mainRunable, which
 * launches a BackgroundTask and posts itself again on mainHandler; onDestroy removes that pending
 * post. Each BackgroundTask reads the whole response on a worker thread. Its onPostExecute then
 * runs on the main thread: it splits the response on "|", checks the fields with isComplete,
 * colors the gumbic indicator and fills the text views in one of three layouts chosen by data[1]
 * and data[2].
 */
package com.example.probazadirectu;

import android.content.pm.ActivityInfo;
import android.icu.util.Calendar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    private TextClock datum;
    private TextClock sat;
    private View gumbic;
    private TextView imeProfesora, trenutniKolegijText, trenutniKolegij, vrijemeTrajanje, trajanje,
            sljedeceTekst, sljedeciKolegij, sljedeciKolegijTekst, sljedeciKolegijVrijeme;
    /**
     * Created on the thread that builds the activity, so mainRunable and every task it starts run
     * from the main thread, which AsyncTask.execute requires.
     */
    private Handler mainHandler = new Handler();
    private TextClock dan;
    private static final String TAG = "MainActivity";


    // Refreshes the schedule data every 20 seconds
    private Runnable mainRunable = new Runnable() {
        @Override
        public void run() {
            // A new task is made on each run because an AsyncTask instance can be executed only
            // once.
            BackgroundTask backgroundTask = new BackgroundTask();
            backgroundTask.execute();
            // The next run is posted as soon as this task is started, so runs come every 20000 ms
            // whether or not the previous request has finished.
            mainHandler.postDelayed(mainRunable, 20000);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        View decorView = getWindow().getDecorView();
        // Without the immersive flags, a touch on the screen clears these and brings the bars
        // back.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        dan = (TextClock)findViewById(R.id.dan);
        dan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Capitalizes the day name and appends a comma
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Example: "ponedjeljak" becomes "Ponedjeljak, ". That setText fires this listener
                // again, but now the first letter is uppercase and the text is longer than one
                // character, so the condition stops the repetition.
                if (str.substring(0, 1).equals(str.substring(0, 1).toUpperCase())==false||str.length()==1) {
                    String newString = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase() + ", ";
                    dan.setText(newString);
                }
            }
        });
        gumbic = findViewById(R.id.gumbic);
        datum = (TextClock) findViewById(R.id.datumi);
        sat = (TextClock) findViewById(R.id.textClock1);
        trenutniKolegijText = (TextView)findViewById(R.id.trenutniKolegijTekst);
        imeProfesora = (TextView)findViewById(R.id.imeProfesora);
        trenutniKolegij =(TextView)findViewById(R.id.trenutniKolegij);
        trajanje = (TextView)findViewById(R.id.trajanje);
        vrijemeTrajanje =(TextView) findViewById(R.id.vrijemeTrajanje);
        sljedeceTekst = (TextView)findViewById(R.id.sljedeceTekst);
        sljedeciKolegij = (TextView) findViewById(R.id.sljedeciKolegij);
        sljedeciKolegijTekst = (TextView) findViewById(R.id.sljedeceVrijemeTekst);
        sljedeciKolegijVrijeme = (TextView)findViewById(R.id.sljedeceVrijeme);
        // This fetch fills the screen at once, and startWork below also runs mainRunable
        // immediately rather than after a delay.
        BackgroundTask backgroundTask = new BackgroundTask();
        backgroundTask.execute();
        startWork();
    }

    @Override
    protected void onDestroy() {
        // Without this, the posted runnable would keep referencing the activity and keep starting
        // fetches after it is destroyed.
        mainHandler.removeCallbacks(mainRunable);
        super.onDestroy();
    }

    public void startWork() {
        mainRunable.run();
    }



    /**
     * An inner, non-static class, so onPostExecute can write straight into the activity's views.
     */
    class BackgroundTask extends AsyncTask<Void, Void, String> {
        String line = "";
        /**
         * The date and time are taken when the task is constructed, not when doInBackground runs.
         */
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat formatVremena = new SimpleDateFormat("HH:mm");
        String trenutnoVrijeme = formatVremena.format(date);
        @Override
        protected String doInBackground(Void... params) {
            // A "baza_url" system property overrides the built-in default URL.
            String baza_url = System.getProperty("baza_url", "http://192.168.0.210:8081/erv/DigitalSignage/konekcijaBaza.php");
            URL url;
            try {
                url = new URL(baza_url);
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    // If the server stalls past either timeout, an IOException ends the request,
                    // the task returns null and the indicator turns to danger.
                    httpURLConnection.setConnectTimeout(20000);
                    httpURLConnection.setReadTimeout(20000);
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    // readLine strips line ends. The "\n" re-adds them, and the trim at the return
                    // drops the last one, so "A|1\n" yields "A|1" and the last field carries no
                    // newline.
                    while ((line = bufferedReader.readLine())!= null){
                        stringBuilder.append(line +"\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    httpURLConnection.disconnect();
                    return stringBuilder.toString().trim();

                } catch (IOException e) {
                    e.printStackTrace();
                    // The connection is closed on failure too; execution then falls through to the
                    // null return.
                    if (httpURLConnection != null) httpURLConnection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A null result is how onPostExecute learns that the URL or the request failed.
            return null;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                // Response fields are separated by "|"
                // The "|" is quoted because split takes a regex and a bare "|" would split between
                // every character.
                String[] data = result.split(Pattern.quote("|"));
                // On an incomplete response the indicator shows danger and every text view keeps
                // its previous content.
                if (!isComplete(data)) {
                    gumbic.setBackgroundResource(R.drawable.light_notifier_danger);
                    return;
                }
                gumbic.setBackgroundResource(R.drawable.light_notifier_success);
                // When data[1] is "1", only data[0] is shown and every other view is cleared.
                if (data[1].equals("1") ){
                    String tekst = "";
                    imeProfesora.setText(tekst);
                    trenutniKolegij.setText(data[0]);
                    trajanje.setText(tekst);
                    vrijemeTrajanje.setText(tekst);
                    sljedeciKolegij.setText(tekst);
                    sljedeciKolegijTekst.setText(tekst);
                    sljedeciKolegijVrijeme.setText(tekst);
                    sljedeceTekst.setText(tekst);
                    trenutniKolegijText.setText(tekst);
                }else if (!data[2].equals("3")){
                        String ime = data[0]+ " " + data[1];
                        imeProfesora.setText(ime);
                        String tren_kolegij = data[2];
                        trenutniKolegij.setText(tren_kolegij);
                        trajanje.setText("Trajanje");

                            trenutniKolegijText.setText("Trenutno u tijeku predavanje:");
                            // The last three characters are cut, so "08:00:00" is shown as
                            // "08:00".
                            String pocetak_tren_pred = data[3].substring(0, data[3].length() - 3);
                            String kraj_tren_pred = data[4].substring(0, data[4].length() - 3);
                            String ukupno_vrijeme_tren_pred = pocetak_tren_pred + " - " + kraj_tren_pred + " sati";
                            vrijemeTrajanje.setText(ukupno_vrijeme_tren_pred);
                            String slj_kol = data[5];
                            sljedeciKolegij.setText(slj_kol);
                            sljedeceTekst.setText("Slijedeće:");

                            // When data[6] is "1", the next-start views are cleared. Otherwise
                            // they read, for example, "<date text> u 10:15 sati".
                            if (!data[6].equals("1")) {

                                // This is the text the datum clock currently displays, so the next
                                // start is always labelled with today's date.
                                String datum_tekst = datum.getText().toString();
                                String sljedece_predavanje = data[6];
                                String sljedece_send = sljedece_predavanje.substring(0, sljedece_predavanje.length() - 3);
                                String ukupno_vrijeme = datum_tekst + " u " + sljedece_send + " sati";
                                sljedeciKolegijVrijeme.setText(ukupno_vrijeme);
                                sljedeciKolegijTekst.setText("Vrijeme početka");
                            }else{
                                String tekst = "";
                                sljedeciKolegijVrijeme.setText(tekst);
                                sljedeciKolegijTekst.setText(tekst);
                            }
                }else if (data[2].equals("3")){
                        String tekst = "";
                        imeProfesora.setText(data[0]);
                        trenutniKolegij.setText(data[3]);
                        trajanje.setText("počinje odprilike za");
                        // The second field is read by position as "hh:mm...": position 1 is the
                        // last hour digit, positions 0 to 1 are the hours and positions 3 to 4 are
                        // the minutes. With "00:45" only "45 minuta" is shown.
                        if (!data[1].substring(0,2).equals("00")){
                            // Example: "01:30" has "1" at position 1 and gives "01 sat i 30
                            // minuta", while "02:30" gives "02 sata i 30 minuta".
                            if (data[1].substring(1,2).equals("1")){
                                String sati = data[1].substring(0,2);
                                String vrijeme = sati + " sat i " + data[1].substring(3,5) + " minuta";
                                vrijemeTrajanje.setText(vrijeme);
                            }else {
                                String sati = data[1].substring(0,2);
                                String vrijeme = sati + " sata i " + data[1].substring(3, 5) + " minuta";
                                vrijemeTrajanje.setText(vrijeme);
                            }
                        }else {
                            String minute = data[1].substring(3,5);
                            String vrijeme = minute + " minuta";
                            vrijemeTrajanje.setText(vrijeme);
                        }
                        trenutniKolegijText.setText(tekst);
                        sljedeceTekst.setText("Slijedeće:");
                        String trenutno_naredno = data[3];
                        sljedeciKolegij.setText(trenutno_naredno);
                        String datum_tekst = datum.getText().toString();
                        String sljedece_predavanje = data[4];
                        String sljedece_vrijeme = sljedece_predavanje.substring(0,sljedece_predavanje.length()-3);
                        sljedece_vrijeme = datum_tekst + " u " + sljedece_vrijeme + " sati";
                        sljedeciKolegijVrijeme.setText(sljedece_vrijeme);
                }
            }else{
                gumbic.setBackgroundResource(R.drawable.light_notifier_danger);
                line = result;
            }
        }

        /**
         * Checks exactly the indexes and substring lengths that the chosen branch of onPostExecute
         * reads, so a short or malformed response cannot throw there. For example, "X|1" has two
         * fields and passes, because that branch reads only data[0] and data[1].
         */
        private boolean isComplete(String[] data) {
            if (data.length < 2) return false;
            if (data[1].equals("1")) return true;
            if (data.length < 3) return false;
            if (!data[2].equals("3")) {
                // data[3], data[4] and data[6] lose their last three characters, so each needs at
                // least three. data[5] is shown whole and needs no length check.
                return data.length >= 7 && data[3].length() >= 3 && data[4].length() >= 3
                        && (data[6].equals("1") || data[6].length() >= 3);
            }
            // data[1] is read up to substring(3,5), so it needs five characters, and data[4] loses
            // its last three.
            return data.length >= 5 && data[1].length() >= 5 && data[4].length() >= 3;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
