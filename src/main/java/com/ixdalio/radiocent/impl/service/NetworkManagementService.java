/*
 * Fetches data over HTTP from a remote catalog: stream playlists for a station, ringback-tone
 * search results, and a full refresh of countries, genres and stations. A refresh started by
 * updateRadioList runs on an UpdaterRadioStations thread. That thread calls updateCountries,
 * updateGenres and updateRadioStations in that order and posts progress Messages to the shared
 * handler. It then stores the update date and clears the volatile updating flag.
 * realUpdateRadioList runs the same three steps on the caller's thread without progress messages.
 * The network flag is only stored and returned, and none of the requests here read it.
 */
package com.ixdalio.radiocent.impl.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixdalio.radiocent.domain.IFilter;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.Country;
import com.ixdalio.radiocent.impl.domain.Genre;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.domain.RadioStationForUpdating;
import com.ixdalio.radiocent.impl.exception.NetworkException;
import com.ixdalio.radiocent.impl.utils.DecoderValue;
import com.ixdalio.radiocent.impl.utils.LogUtil;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.impl.utils.URLHolder;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class NetworkManagementService implements INetworkManagementService {
	
	/**
	 * Batch size for station writes: each full batch goes to radioMS.addStationForUpdate and
	 * raises the progress count by 5.
	 */
	public final static int MAX_COUNT_OBJECTS = 5000;
	public final static int NOT_AVAILABLE = 0;
	public final static int AVAILABLE = 1;
	/**
	 * Status values sent under STATUS_NM in a message Bundle: UPDATE_RADIO_STATIONS marks the end
	 * of a background refresh, and PROGRESS_UPDATE comes with a number under PROGRESS_COUNT.
	 */
	public final static int UPDATE_RADIO_STATIONS = 2;
	public final static int PROGRESS_UPDATE = 3;
	public final static String STATUS_NM = "status";
	public final static String PROGRESS_COUNT = "progress_count";
	/**
	 * The countries and genres endpoints are each parsed as one JSON array of objects with id and
	 * nm fields.
	 */
	private final static String URL_UPDATE_COUNTRIES_LIST = "http://xml.catalog.example/country/";
	private final static String URL_UPDATE_GENRES_LIST = "http://xml.catalog.example/genre/";
	private final static String URL_UPDATE_RADIO_LIST = "http://xml.catalog.example/convert/?format=json";
	
    /**
     * The decoded station id is appended directly, so id 42 requests ".../pls/42" before
     * URLHolder.local is applied.
     */
    private final static String URL_GET_RADIO_STREAM="http://stream.catalog.example/pls/";
    /**
     * Playlist keys are lower-cased when stored, so these names match whatever case the server
     * sends. Per-entry keys add a 1-based index, such as file1 or bitrate1.
     */
    private final static String NUMBER_OF_ENTRIES="numberofentries";
    private final static String BITRATE="bitrate";
    private final static String FILE="file";
    private final static String USER_AGENT="agent";
    private final static int VALID_HTTP_STATUS_CODE = 200;
	/**
	 * Short JSON keys: countries and genres use id and nm, while each station line uses all five.
	 */
	private final static String ID_JSON_PARAM = "id";
	private final static String NAME_JSON_PARAM = "nm";
	private final static String GENRE_JSON_PARAM = "gnr";
	private final static String COUNTRY_JSON_PARAM = "cntr";
	private final static String BITRATE_JSON_PARAM = "btr";
    
    
	
	private FactoryService factory = null;
	private IRadioStationManagementService radioMS = null;
	private IPropertiesManagementService propertiesMS = null;
	private FiltersManagementService filterMS = null;
	
	/**
	 * Replaced by updateRadioList or setUpdateStationHandler and read again by the updater thread
	 * before each send. It may be null, in which case messages are dropped.
	 */
	private Handler updateStationHandler = null;
	/**
	 * Volatile so that the updater thread's reset to false is seen by threads calling isUpdating
	 * or updateRadioList.
	 */
	private volatile boolean updating = false;
	private boolean availableNetwork = false;
	
	/**
	 * Gets all collaborating services from the FactoryService instance for this context.
	 */
	protected  NetworkManagementService(Context context) {
		factory = FactoryService.getInstance(context);
		radioMS = factory.getRadioStationMS();
		propertiesMS = factory.getPropertiesMS(null);
		filterMS = factory.getFiltersMS();
	}
	
	/*
	 * Loads the station's playlist and fills StationUrlHolder with its stream URLs;
	 * the result itself is always null.
	 */
	public synchronized String getRadioUrl(IRadioStation station) throws NetworkException {
		// Stays 0 when decoding throws NumberFormatException, so the request then goes to
		// ".../pls/0".
		int id = 0;
		try {
			id = DecoderValue.decodeStationID(station.getId().toString());
		} catch (NumberFormatException e) {
		}
		
        InputStream in = null;

        try {
            URL url = new URL(URLHolder.local(URL_GET_RADIO_STREAM+id));
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 s and connects after 15 s. Timeouts arrive as IOException
            // and are wrapped below.
            httpConnection.setReadTimeout(10000);
            httpConnection.setConnectTimeout(15000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);
            httpConnection.connect();
            in = httpConnection.getInputStream();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            StringTokenizer stringTokenizer;
            Map<String,String> resultMap = new HashMap<String,String>();
            while ((line = reader.readLine())!= null) {
                stringTokenizer = new StringTokenizer(line, "=");
                if (stringTokenizer.countTokens()>1)
                    resultMap.put(stringTokenizer.nextToken().toLowerCase(), line.substring(line.indexOf('=') + 1));
            }
            reader.close();

            // Without any key=value lines, StationUrlHolder is left untouched, so the URLs it held
            // before remain.
            if (resultMap.isEmpty())
                return null;

            try {
                if (resultMap.get(NUMBER_OF_ENTRIES)!=null)
                {
                    int count = Integer.parseInt(resultMap.get(NUMBER_OF_ENTRIES));
                    // The holder is cleared only once numberofentries parses, then filled and
                    // finalized with finishAdding. With numberofentries=2, bitrate1=128 and
                    // bitrate2=-1, only entry 1 is added.
                    StationUrlHolder.clear();
                    for (int i=1; i<=count; i++){
                      if (!resultMap.get(BITRATE+i).equals("-1"))
                        StationUrlHolder.addUrl(resultMap.get(BITRATE+i), resultMap.get(FILE+i), resultMap.get(USER_AGENT+i));
                    }
                    StationUrlHolder.finishAdding();               
                }
            } catch (NumberFormatException e) {
            }

            return null;
        } catch (IOException e) {
            // HTTP error statuses also land here, because HttpURLConnection.getInputStream throws
            // IOException for them.
            throw new NetworkException("IO exception. " + e.getMessage());
        } catch (IllegalStateException e) {
			throw new NetworkException("Get URL, illegal state exception. " + e.getMessage());
		} finally {
        	// Closes the raw stream on every path, including when reading fails before
        	// reader.close is reached.
        	if (in != null) {
        		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
    }
	
	/**
	 * Searches the tone service by name and returns the first match. It returns null for an empty
	 * result or any encoding, IO or JSON failure.
	 */
	public synchronized RBTContent getRBTContent(String name) {
		String urlStr = null;
		try {
			String host = "https://search.tones.example/typeahead_search.php?query=";
			// Encoding turns characters such as spaces and '&' into a query-safe form, so "a b&c"
			// becomes "a+b%26c".
			String encodeParameter = URLEncoder.encode(name, "UTF-8");
			urlStr = URLHolder.local(host + encodeParameter);
			
			LogUtil.logDebug("Find RBT content. Name: " + name + " URL: " + urlStr, this);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		URL url = null;
		InputStream in = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setReadTimeout(10000);
			httpConnection.setConnectTimeout(15000);
			httpConnection.setRequestMethod("GET");
			httpConnection.setDoInput(true);
			httpConnection.connect();
			in = httpConnection.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			StringBuilder build = new StringBuilder();
			// Lines are joined without separators, and the whole body is then parsed as one JSON
			// array.
			while((line = reader.readLine()) != null) {
				build.append(line);
			}
			
			JSONArray array = new JSONArray(build.toString());
			
			RBTContent result = null;
			// Only the first element is used. If any of the six keys is missing, getString throws
			// JSONException, which is logged, and the method returns null.
			if (array.length() > 0) {
				JSONObject content = array.getJSONObject(0);
				String id = content.getString("id");
				String value = content.getString("value");
				String cName = content.getString("name");
				String cArtist = content.getString("artist");
				String rbtCode = content.getString("rbtCode");
				String rbtTBCode = content.getString("rbtTBCode");
			
				result = new RBTContent(id, value, cName, cArtist, rbtCode, rbtTBCode);
			}
			
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
            	try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
		}
		
		return null;
	}
	
	/**
	 * False until setNetworkAvailable is first called.
	 */
	public boolean internetIsAvailable() {
		return availableNetwork;
	}
	
	public boolean isUpdating() {
		return updating;
	}
	
	/**
	 * Blocks the caller for all three downloads. It sends no progress messages and touches neither
	 * the updating flag nor the stored update date.
	 */
	public void realUpdateRadioList() {
		updateCountries();
		updateGenres();
		updateRadioStations(null);
	}

	public void setNetworkAvailable(boolean status) {
		printDebug("Inet " + status);
		availableNetwork = status;
	}
	
	public void setUpdateStationHandler(Handler handler) {
		this.updateStationHandler = handler;
	}
		
	/**
	 * While a refresh is running the call is ignored, including its handler argument.
	 */
	public void updateRadioList(Handler handler) {
		if (!updating) {
			updateStationHandler = handler;
			updating = true;
			UpdaterRadioStations updater = new UpdaterRadioStations();
			updater.start();
		}
	}
	
	/**
	 * Returns a reader over the response body, or null on any IOException, which includes a
	 * malformed URL. The caller must close the reader.
	 */
	private BufferedReader getResponse (String urlStr) {
		BufferedReader reader = null;
		URL url = null;
		InputStream in = null;
		try {
			url = new URL(URLHolder.local(urlStr));
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setReadTimeout(10000);
			httpConnection.setConnectTimeout(15000);
			httpConnection.setRequestMethod("GET");
			httpConnection.setDoInput(true);
			httpConnection.connect();
			in = httpConnection.getInputStream();

			reader = new BufferedReader(new InputStreamReader(in));
		} catch (IOException e) {
		}
		
		return reader;
	}
	
	/**
	 * Has no body, so debug messages passed here are dropped.
	 */
	private void printDebug(Object msg) {
	}
	
	/**
	 * Synchronized on this instance, like getRadioUrl and getRBTContent, so a running refresh step
	 * holds off those requests. On a JSON or IO error filterMS is not called.
	 */
	private synchronized void updateCountries() {
		BufferedReader reader = getResponse(URL_UPDATE_COUNTRIES_LIST);
		if (reader == null) {
			return;
		}
		
		try {
			StringBuilder build = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				build.append(line);
			}
			
			JSONArray array = new JSONArray(build.toString());
			List<IFilter> countries = new ArrayList<IFilter>();
			JSONObject object = null;
			for (int i = 0; i < array.length(); i++) {
				object = array.getJSONObject(i);
				int countryId = object.getInt(ID_JSON_PARAM);
				String name = object.getString(NAME_JSON_PARAM);
				
				countries.add(new Country(countryId, name));
			}
			// The id -1 "All Countries" entry is appended last. Because of it the list is never
			// empty, so the check below always passes and an empty server array saves just this
			// entry.
			countries.add(new Country(-1, "All Countries"));
			
			if (countries != null && !countries.isEmpty()) {
				filterMS.saveAllCountries(countries);
				Log.d("myLog", "Update countries is done");
			}
		} catch (JSONException e) {
			Log.e("myLog", e.getMessage());
		} catch (IOException e) {
			Log.e("myLog", e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e("myLog", e.getMessage());
			}
		}
	}
	
	/**
	 * Follows the same steps as updateCountries, ending in filterMS.saveAllGenries.
	 */
	private synchronized void updateGenres() {
		BufferedReader reader = getResponse(URL_UPDATE_GENRES_LIST);
		if (reader == null) {
			return;
		}
		
		try {
			StringBuilder build = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				build.append(line);
			}
			
			List<IFilter> genres = new ArrayList<IFilter>();
			JSONArray array = new JSONArray(build.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				int id = object.getInt(ID_JSON_PARAM);
				String name = object.getString(NAME_JSON_PARAM);
				
				genres.add(new Genre(id, name));
			}
			// The id -1 "All Genres" entry makes the list non-empty even when the server array is
			// empty.
			genres.add(new Genre(-1, "All Genres"));
			
			if (genres != null && !genres.isEmpty()) {
				filterMS.saveAllGenries(genres);
				Log.d("myLog", "Update genres is done");
			}
		} catch (JSONException e) {
			Log.e("myLog", e.getMessage());
		} catch (IOException e) {
			Log.e("myLog", e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e("myLog", e.getMessage());
			}
		}
	}
	
	/**
	 * Streams the station list and writes it between radioMS.startUpdate and radioMS.endUpdate.
	 * endUpdate is also called after a JSON or IO error. The handler may be null.
	 */
	private synchronized void updateRadioStations(Handler handler) {
		BufferedReader reader = getResponse(URL_UPDATE_RADIO_LIST);
		if (reader == null) {
			return;
		}
		
		try {
			List<IRadioStation> stations = new ArrayList<IRadioStation>();
			String line;
			// Starts at 10, the last value the updater thread sends before calling here. For
			// 12,000 lines, full batches at 5,000 and 10,000 send 15 and 20, and the last 2,000
			// are written after the loop without a message.
			int count = 10;
			int total = 0;
			
			radioMS.startUpdate();
			// one JSON object per line, written in batches of MAX_COUNT_OBJECTS
			while((line = reader.readLine()) != null) {
				total++;
				// A single malformed line ends the loop through JSONException, and batches already
				// passed to radioMS are not taken back.
				JSONObject object = new JSONObject(line);
				String id = object.getString(ID_JSON_PARAM);
				String name = object.getString(NAME_JSON_PARAM);
				String genre = object.getString(GENRE_JSON_PARAM);
				String country = object.getString(COUNTRY_JSON_PARAM);
				String bitrate = object.getString(BITRATE_JSON_PARAM);
				
				IRadioStation station = new RadioStationForUpdating(
						id, name, genre, country, bitrate);
				stations.add(station);
				if (stations.size() >= MAX_COUNT_OBJECTS) {
					radioMS.addStationForUpdate(stations);
					Log.d("myLog", "Writed stations: " + total);
					count += 5;
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt(STATUS_NM, PROGRESS_UPDATE);
					bundle.putInt(PROGRESS_COUNT, count);
					msg.setData(bundle);
					if (handler != null) {
						handler.sendMessage(msg);
					}
					// The same list instance is reused for the next batch.
					stations.clear();
				}
			}
			
			if (!stations.isEmpty()) {
				radioMS.addStationForUpdate(stations);
			}
			radioMS.endUpdate();
			Log.d("myLog", "Update stations is done");
		} catch (JSONException e) {
			radioMS.endUpdate();
		} catch (IOException e) {
			radioMS.endUpdate();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Runs the three refresh steps in order on its own thread. It posts progress 5 after countries
	 * and 10 after genres, and then sends UPDATE_RADIO_STATIONS after stations.
	 */
	private class UpdaterRadioStations extends Thread {
		
		public UpdaterRadioStations() {
		}

		@Override
		public void run() {
			updateCountries();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt(STATUS_NM, PROGRESS_UPDATE);
			bundle.putInt(PROGRESS_COUNT, 5);
			msg.setData(bundle);
			if (updateStationHandler != null) {
				updateStationHandler.sendMessage(msg);
			}
			updateGenres();
			msg = new Message();
			bundle = new Bundle();
			bundle.putInt(STATUS_NM, PROGRESS_UPDATE);
			bundle.putInt(PROGRESS_COUNT, 10);
			msg.setData(bundle);
			if (updateStationHandler != null) {
				updateStationHandler.sendMessage(msg);
			}
			updateRadioStations(updateStationHandler);
			msg = new Message();
			bundle = new Bundle();
			bundle.putInt(STATUS_NM, UPDATE_RADIO_STATIONS);
			msg.setData(bundle);
			if (updateStationHandler != null) {
				updateStationHandler.sendMessage(msg);
			}
			// Stored even when a step found no data or failed, since the three steps catch their
			// own IO and JSON errors and return normally.
			propertiesMS.setUpdateStationsDate(new Date());
			// Cleared last, so updateRadioList can start a new refresh only after the date has
			// been saved.
			updating = false;
		}
	}
}
