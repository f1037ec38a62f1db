/*
 * Fetches current conditions and a forecast for a latitude and longitude from a weather web
 * service, then turns them into display strings. AsyncWeather.doInBackground sets the shared
 * static unit fields from its third argument. getWeatherJson then either rebuilds the two JSON
 * objects from preferences saved by the caller or downloads them with two sequential HTTP
 * requests. onPostExecute reads values from both objects, maps the condition code to an icon name
 * with getWeatherIcon, converts units and hands a string map to the AsyncResponse delegate. A
 * failed download or parse ends with no callback at all.
 */
package com.bradevo.gpsst.compassweather;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bradevo.gpsst.utils.AppManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class WeatherRequest {
    /**
     * Sent as the APPID query value on both requests.
     */
    private static final String OWM_KEY = "YOUR_OWM_API_KEY";
    /**
     * The server is a setting, the system property gpsst.weather.url, so a run can point the app at
     * another one.
     */
    private static final String OWM_URL = "%s/data/2.5/%s?APPID=%s&lat=%s&lon=%s&units=%s";
    /**
     * Base address used when the gpsst.weather.url property is unset; it fills the first %s of
     * OWM_URL, followed by the endpoint name, key, latitude, longitude and units.
     */
    private static final String OWM_SERVER = "http://api.openweathermap.org";

    /**
     * These fields are static and written by each AsyncWeather.doInBackground, so all tasks share
     * one set, and getWeatherJson and onPostExecute read whatever the latest doInBackground
     * stored.
     */
    private static boolean isSameUnits;
    /**
     * Milliseconds of the last observation; it is loaded from preferences in doInBackground and
     * rewritten in onPostExecute as the response's dt seconds times 1000.
     */
    private static long lastUpdateTime;
    private static String units, temperatureUnit, pressureUnit, speedUnit, altitudeUnit;

    /**
     * Maps a condition code to a drawable name made of "_" plus a suffix. now is epoch seconds,
     * which do not depend on the zone, and is compared with the response's sunrise and sunset
     * seconds. Codes 800 to 803 and most rain codes pick one suffix when sunrise <= now < sunset
     * and another suffix otherwise. For example, 801 at noon gives "_34", 501 at night gives "_45"
     * and 611 gives "_18".
     */
    private static String getWeatherIcon(int actualId, long sunrise, long sunset) {
        long now;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            now = ZonedDateTime.now(ZoneId.of(ToolsFragment.zoneId)).toEpochSecond();
        } else {
            now = Calendar.getInstance(TimeZone.getTimeZone(ToolsFragment.zoneId)).getTimeInMillis() / 1000;
        }

        // Integer division groups codes by hundreds, for example 741 / 100 = 7; the switch below
        // is only reached for codes other than 800 to 804.
        int id = actualId / 100;
        String icon = "_";

        if (actualId == 800) {
            return sunrise <= now && now < sunset ? icon + "32" : icon + "31";
        } else if (actualId == 801) {
            return sunrise <= now && now < sunset ? icon + "34" : icon + "33";
        } else if (actualId == 802) {
            return sunrise <= now && now < sunset ? icon + "30" : icon + "29";
        } else if (actualId == 803) {
            return sunrise <= now && now < sunset ? icon + "28" : icon + "27";
        } else if (actualId == 804) {
            // 804 has a single suffix, with no day or night variant.
            return icon + "26";
        }

        switch (id) {
            case 2:
                icon += "4";
                break;
            case 3:
                icon += "12";
                break;
            case 5:
                // 511 is the one rain code with a fixed icon; every other 5xx code returns at once
                // with its day or night variant.
                if (actualId == 511) {
                    icon += "10";
                } else {
                    return sunrise <= now && now < sunset ? icon + "39" : icon + "45";
                }
                break;
            case 6:
                if (actualId == 600) {
                    icon += "13";
                } else if (actualId == 601 || actualId == 602) {
                    icon += "14";
                } else if (actualId == 611) {
                    icon += "18";
                } else if (actualId == 612) {
                    icon += "6";
                } else if (actualId >= 615 && actualId < 700) {
                    icon += "5";
                } else {
                    icon += "na";
                }
                break;
            case 7:
                if (actualId == 701 || actualId == 711 || actualId == 721 || actualId == 741) {
                    icon += "20";
                } else if (actualId == 751 || actualId == 771 || actualId == 781) {
                    icon += "19";
                } else if (actualId == 731 || actualId == 761 || actualId == 762) {
                    icon += "22";
                } else {
                    icon += "na";
                }
                break;
            // Any group other than 2, 3, 5, 6 and 7, such as 805 and above, yields "_na".
            default:
                icon += "na";
        }

        return icon;
    }

    /**
     * Returns {current, forecast} or null. The saved copy is used only when three conditions hold:
     * the units match the last successful fetch, less than two hours (7,200,000 ms) have passed
     * since lastUpdateTime, and both JSON strings exist in preferences. Otherwise both endpoints
     * are downloaded. Any exception, from the network or from JSON parsing, is logged and turns
     * into null.
     */
    private static JSONObject[] getWeatherJson(String latitude, String longitude) {
        try {
            long currentDate = System.currentTimeMillis();
            // If the last observation was 90 minutes ago, lastUpdate is 5,400,000, which is below
            // the limit, so the cache is still used.
            long lastUpdate = currentDate - lastUpdateTime;
            long maxUpdatePeriod = 2 * 60 * 60 * 1000;

            if (isSameUnits && maxUpdatePeriod > lastUpdate &&
                    AppManager.persistentData.contains("jsonCurrentWeather") &&
                    AppManager.persistentData.contains("jsonForecast")) {
                JSONObject jsonCurrentWeather = new JSONObject(AppManager.persistentData.getString("jsonCurrentWeather", ""));
                JSONObject jsonForecast = new JSONObject(AppManager.persistentData.getString("jsonForecast", ""));
                return new JSONObject[]{ jsonCurrentWeather, jsonForecast };
            }

            // The "weather" endpoint gives current conditions and "forecast" gives the forecast
            // list; both use the same coordinates and units and run one after the other on this
            // background thread.
            HttpURLConnection conCurrentWeather = (HttpURLConnection)
                    new URL(String.format(OWM_URL, System.getProperty("gpsst.weather.url", OWM_SERVER), "weather", OWM_KEY, latitude, longitude, units)).openConnection();
            conCurrentWeather.connect();

            BufferedReader readerCurrentWeather = new BufferedReader(new InputStreamReader(conCurrentWeather.getInputStream()));
            StringBuilder bufferCurrentWeather = new StringBuilder(1024);
            String temporaryCurrentWeather;
            while ((temporaryCurrentWeather = readerCurrentWeather.readLine()) != null) {
                bufferCurrentWeather.append(temporaryCurrentWeather);
                bufferCurrentWeather.append("\n");
            }
            readerCurrentWeather.close();

            HttpURLConnection conForecast = (HttpURLConnection)
                    new URL(String.format(OWM_URL, System.getProperty("gpsst.weather.url", OWM_SERVER), "forecast", OWM_KEY, latitude, longitude, units)).openConnection();
            conForecast.connect();

            BufferedReader readerForecast = new BufferedReader(new InputStreamReader(conForecast.getInputStream()));
            StringBuilder bufferForecast = new StringBuilder(1024);
            String temporaryForecast;
            while ((temporaryForecast = readerForecast.readLine()) != null) {
                bufferForecast.append(temporaryForecast);
                bufferForecast.append("\n");
            }
            readerForecast.close();

            // Both bodies are parsed only after both downloads finish, so a failure in either one
            // gives null rather than a half result.
            JSONObject jsonCurrentWeather = new JSONObject(bufferCurrentWeather.toString());
            JSONObject jsonForecast = new JSONObject(bufferForecast.toString());
            return new JSONObject[]{ jsonCurrentWeather, jsonForecast };
        } catch (Exception e) {
            Log.d("Arg", "error = " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Callback that receives the finished string map from onPostExecute.
     */
    interface AsyncResponse {
        void processFinish(HashMap<String, String> result);
    }

    /**
     * The arguments are latitude, longitude and a units word; "metric" selects metric units, and
     * any other value selects imperial.
     */
    static class AsyncWeather extends AsyncTask<String, Void, JSONObject[]> {
        private final AsyncResponse delegate;

        AsyncWeather(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected JSONObject[] doInBackground(String... args) {
            // units is read by getWeatherJson to build both URLs, so it must be set before that
            // call.
            units = args[2];
            if (units.equals("metric")) {
                temperatureUnit = "C";
                pressureUnit = "hPa";
                speedUnit = "km/h";
                altitudeUnit = "m";
            } else {
                temperatureUnit = "F";
                pressureUnit = "inHg";
                speedUnit = "mph";
                altitudeUnit = "ft";
            }
            lastUpdateTime = AppManager.persistentData.getLong("lastUpdateTime", Long.MIN_VALUE);
            // Compared with the units of the last successful fetch, which default to metric when
            // none were saved.
            isSameUnits = AppManager.persistentData.getString("lastUnits", "metric").equals(units);

            JSONObject[] jsonObjects = null;
            try {
                jsonObjects = getWeatherJson(args[0], args[1]);
            } catch (Exception ignore) {}

            // Saved only once weather in these units came back, so a failed fetch in new units
            // does not let the next call serve the old units' cache.
            if (jsonObjects != null) {
                AppManager.persistentData.edit().putString("lastUnits", units).apply();
            }

            return jsonObjects;
        }

        @Override
        protected void onPostExecute(JSONObject[] jsonObjects) {
            // A null result means the fetch failed, and the delegate is not called.
            if (jsonObjects != null) {
                try {
                    JSONObject jsonCurrentWeather = jsonObjects[0];
                    JSONObject jsonForecast = jsonObjects[1];

                    String timeInSeconds = String.valueOf(jsonCurrentWeather.getLong("dt"));
                    // dt is the observation time in seconds; multiplied by 1000 it becomes the
                    // lastUpdateTime from which getWeatherJson measures its two-hour window, and
                    // it is saved so the next task sees it.
                    lastUpdateTime = Long.valueOf(timeInSeconds) * 1000L;

                    AppManager.persistentData.edit().putLong("lastUpdateTime", lastUpdateTime).apply();

                    String location;
                    try {
                        // The country comes from sys.country; if that lookup fails, only the name
                        // is used, giving "Paris, FR" or just "Paris".
                        location = jsonCurrentWeather.getString("name") + ", " + jsonCurrentWeather.getJSONObject("sys").getString("country");
                    } catch (JSONException ignore) {
                        location = jsonCurrentWeather.getString("name");
                    }
                    long sunriseTimeSeconds = jsonCurrentWeather.getJSONObject("sys").getLong("sunrise");
                    long sunsetTimeSeconds = jsonCurrentWeather.getJSONObject("sys").getLong("sunset");

                    HashMap<String, String> result = new HashMap<>();

                    JSONObject details = jsonCurrentWeather.getJSONArray("weather").getJSONObject(0);
                    JSONObject main = jsonCurrentWeather.getJSONObject("main");
                    // Minimum and maximum come from the first entry of the forecast list, not from
                    // current conditions.
                    JSONObject mainForecast = jsonForecast.getJSONArray("list").getJSONObject(0).getJSONObject("main");

                    String icon = getWeatherIcon(details.getInt("id"), sunriseTimeSeconds, sunsetTimeSeconds);
                    String description = details.getString("description").toLowerCase();
                    // Capitalises only the first letter, so "light rain" becomes "Light rain"; an
                    // empty description throws here, and once caught below no result is delivered.
                    description = description.substring(0, 1).toUpperCase() + description.substring(1);

                    // US symbols force a dot as the decimal separator, and "#.#" keeps at most one
                    // decimal, so 18.0 prints as "18".
                    DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));

                    // Temperatures are rounded to whole degrees, so 21.6 becomes "22°"; the unit
                    // letter travels separately as temperatureUnit.
                    String temperature = Math.round(main.getDouble("temp")) + "°";
                    String temperatureMin = Math.round(mainForecast.getDouble("temp_min"))+ "°";
                    String temperatureMax = Math.round(mainForecast.getDouble("temp_max"))+ "°";
                    String humidity = main.getString("humidity") + "%";

                    double windSpeed = jsonCurrentWeather.getJSONObject("wind").getDouble("speed");

                    // 361 marks a missing wind direction
                    String direction = "361";
                    try {
                        // deg may parse as an integer or a decimal; casting a non-integer value to
                        // int throws ClassCastException, and the double path is taken instead. A
                        // missing deg leaves the marker value.
                        direction = String.valueOf((int) jsonCurrentWeather.getJSONObject("wind").get("deg"));
                    } catch (ClassCastException ignore) {
                        direction = String.valueOf((double) jsonCurrentWeather.getJSONObject("wind").get("deg"));
                    } catch (JSONException ignore) {}

                    double pressureDouble = main.getDouble("pressure");
                    String wind;
                    String pressure;
                    // In metric, only wind is converted, so 5 m/s prints as "18". In imperial,
                    // wind is used as received and pressure is converted, so 1013 hPa prints as
                    // "29.9 inHg".
                    if (units.equals("metric")) {
                        // m/s to km/h
                        wind = decimalFormat.format(windSpeed * 3.6);
                        pressure = decimalFormat.format(pressureDouble) + " " + pressureUnit;
                    } else {
                        wind = decimalFormat.format(windSpeed);
                        // hPa to inHg
                        pressure = decimalFormat.format(pressureDouble * 0.029529983071445) + " " + pressureUnit;
                    }

                    result.put("timeInSeconds", timeInSeconds);
                    result.put("sunriseInSeconds", String.valueOf(sunriseTimeSeconds));
                    result.put("sunsetInSeconds", String.valueOf(sunsetTimeSeconds));
                    result.put("location", location);
                    result.put("icon", icon);
                    result.put("description", description);
                    result.put("temperature", temperature);
                    result.put("temperatureMin", temperatureMin);
                    result.put("temperatureMax", temperatureMax);
                    result.put("temperatureUnit", temperatureUnit);
                    result.put("wind", wind);
                    result.put("windDirection", direction);
                    result.put("speedUnit", speedUnit);
                    result.put("altitudeUnit", altitudeUnit);
                    result.put("humidity", humidity);
                    result.put("pressure", pressure);
                    // The raw JSON is returned too, so the receiver can store it for
                    // getWeatherJson's cache.
                    result.put("jsonCurrentWeather", jsonCurrentWeather.toString());
                    result.put("jsonForecast", jsonForecast.toString());

                    // Any exception while reading fields, or one thrown by the delegate itself, is
                    // swallowed and leaves nothing delivered.
                    delegate.processFinish(result);
                } catch (Exception ignore) {}
            } // end if

        }
    }
}
