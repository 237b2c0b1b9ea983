package com.lornebex.android.Data;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lornebex.android.R;
import com.lornebex.android.Utilities.MultipartHttpUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import mf.javax.xml.parsers.DocumentBuilder;
import mf.javax.xml.parsers.DocumentBuilderFactory;
import mf.javax.xml.parsers.ParserConfigurationException;
import mf.org.w3c.dom.Document;
import mf.org.w3c.dom.Element;
import mf.org.w3c.dom.NodeList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Runs one named API call off the main thread and reports the outcome only through a local
 * broadcast on the caller's action. The caller reads it back with getErrorFromIntent.
 */
public class LornebexService extends JobIntentService {
	/**
	 * These sets decide the HTTP method in processFunction. A function in none of them, other than
	 * the search ones, is sent as a POST with a JSON body. Adding a v2 endpoint needs both a URL
	 * case and an entry here.
	 */
	private static final Set<String> apiV2GetFunctions = new HashSet<>(Arrays.asList(
			"get_linked_cards",
			"get_current_board_structure",
			"get_favourite_boards",
			"getBoardTaskTypes",
			"getBoardTags"
			));
	private static final Set<String> apiV2PostGetFunctions = new HashSet<>(Arrays.asList(
			"customFields",
			"getGlobalTaskTypes",
			"getGlobalTags"
	));
	private static final Set<String> apiV2PutFunctions = new HashSet<>(Collections.singletonList(
			"add_board_to_favourites"
	));
	private static final Set<String> apiV2DeleteFunctions = new HashSet<>(Collections.singletonList(
			"remove_board_from_favourites"
	));

	/**
	 * Builds the URL from functionName, picks method and headers, writes the body, then broadcasts
	 * success or failure. Setup errors and response errors are reported separately, so the caller
	 * always gets exactly one broadcast.
	 */
	private void processFunction(String broadcastAction, String functionName, long functionID, Bundle extra, int requestCode) {
		StringBuilder urlStringBuilder;
		switch (functionName) {
			case "get_current_board_structure": {
				long boardId = extra.getLong("boardid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "boards/" + boardId + "/currentStructure/");
				break;
			}
			case "get_favourite_boards":
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "myFavoriteBoards");
				break;
			case "add_board_to_favourites":
			case "remove_board_from_favourites": {
				long boardId = extra.getLong("EXTRA_KEY_BOARD_ID");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "myFavoriteBoards/" + boardId);
				break;
			}
			case "customFields":
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "customFields");
				break;
			case "get_linked_cards": {
				long taskid = extra.getLong("taskid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "cards/" + taskid + "/linkedCards/");
				break;
			}
			case "getBoardTaskTypes": {
				long boardid = extra.getLong("boardid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "boards/" + boardid + "/cardTypes");
				break;
			}
			case "getBoardTags": {
				long boardid = extra.getLong("boardid");
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "boards/" + boardid + "/tags");
				break;
			}
			case "getGlobalTaskTypes":
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "cardTypes");
				break;
			case "getGlobalTags":
				urlStringBuilder = new StringBuilder(getApiV2Url(this) + "tags");
				urlStringBuilder.append("?is_enabled=1");
				break;
			case "unregister_device_token":
				String subdomain = extra.getString("subdomain");
				urlStringBuilder = new StringBuilder("https://" + subdomain + ".service.example/index.php/api/app/" + functionName + "/");
				break;
			case "get_search_filters":
				urlStringBuilder = new StringBuilder(getApiV3Url(this) + "searchfilters?userid[]=" + LornebexPreferences.getUserId(this) + "&shared_with_all=1");
				break;
			case "search_tasks_for_cell":
			case "search_tasks_with_query":
				String query = extra.getString("searchQuery");
				try {
					query = URLEncoder.encode(query, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					Log.e("LornebexService", "Could not encode query");
				}
				urlStringBuilder = new StringBuilder(getApiV3Url(this) + "search?searchquery=" + query);
				break;

			default:
				// Any name without its own case goes to the v1 API as "<v1 url><functionName>/".
				urlStringBuilder = new StringBuilder(getApiV1Url(this) + functionName + "/");
				break;
		}

		HttpURLConnection connection;
		try {
			URL url = new URL(urlStringBuilder.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setConnectTimeout(60000);
			connection.addRequestProperty("k-mobile", "1");

			// Login carries no credentials. unregister_device_token takes the key and OTP from the
			// extras rather than from stored preferences, with the OTP defaulting to an empty
			// string.
			if (!functionName.equalsIgnoreCase("login")) {
				if (!functionName.equalsIgnoreCase("unregister_device_token")) {
					connection.addRequestProperty("apikey", LornebexPreferences.getApiKey(this));
					connection.addRequestProperty("otp", MfaManager.getInstance(this).getOtp());
				} else {
					connection.addRequestProperty("apikey", extra.getString("apikey"));
					connection.addRequestProperty("otp", extra.getString("otpkey", ""));
				}
			}

			if (functionName.equals("search_tasks_for_cell") || functionName.equals("search_tasks_with_query")
					|| functionName.equals("get_search_filters") || apiV2GetFunctions.contains(functionName)) {
				connection.setRequestMethod("GET");
			} else if (apiV2PostGetFunctions.contains(functionName)) {
				// POST with a method override so the id lists travel in the body
				connection.setRequestMethod("POST");
				// The server is told to treat this POST as a GET, so the id lists can go in the
				// form body instead of the URL.
				connection.addRequestProperty("x-http-method-override", "GET");

				Uri.Builder builderCustomFields = new Uri.Builder();
				for (String k : extra.keySet()) {
					if (TextUtils.equals(k, "field_ids") || TextUtils.equals(k, "tag_ids") || TextUtils.equals(k, "type_ids")) {
						long[] ids = extra.getLongArray(k);
						if (ids != null && ids.length > 0) {
							// Joins the ids with commas, e.g. {3, 7, 12} gives "3,7,12".
							// Uri.Builder then encodes this as field_ids=3%2C7%2C12. Dropping the
							// last char is safe because ids has at least one element here.
							StringBuilder idsString = new StringBuilder();
							for (long id : ids) {
								idsString.append(id).append(",");
							}
							idsString.deleteCharAt(idsString.length() - 1);
							builderCustomFields.appendQueryParameter(k, idsString.toString());
						}
					}
				}

				String encodedQuery = builderCustomFields.build().getEncodedQuery();
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
				writer.write(encodedQuery);
				writer.flush();
				writer.close();
				outputStream.close();
			} else if (apiV2PutFunctions.contains(functionName)) {
				connection.setRequestMethod("PUT");
			} else if (apiV2DeleteFunctions.contains(functionName)) {
				connection.setRequestMethod("DELETE");
			} else {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				if (functionName.equals("add_attachment")) {
					MultipartHttpUtility multipartHttpUtility = new MultipartHttpUtility(connection, "UTF-8");
					JSONObject jsonParam = new JSONObject();
					jsonParam.put("taskid", extra.getLong("taskid"));
					jsonParam.put("boardid", extra.getLong("boardid"));

					String params = jsonParam.toString();
					multipartHttpUtility.addFormField("params", params);
					String path = extra.getString("filepath", "");
					multipartHttpUtility.addFilePart("file", new File(path));
					// The multipart helper returns the connection the response must be read from.
					// Later code uses this reference, not the earlier one.
					connection = multipartHttpUtility.getFinalizedUrlConnection();
				} else {
					Set<String> keys = extra.keySet();
					JSONObject jsonParam = new JSONObject();
					for (String k : keys) {
						String value;
						// These keys carry request bookkeeping rather than API parameters, so they
						// are left out of the JSON body.
						if (TextUtils.equals(k, "extra_function_name") || TextUtils.equals(k, "extra_function_id")
								|| TextUtils.equals(k, "extra_request_code") || TextUtils.equals(k, "EXTRA_KEY_TASK_ID")
								|| TextUtils.equals(k, "extra_old_values")) {
							continue;
						}
						// These keys hold longs and loggedtime holds a float. All other keys are
						// read as strings, and any that are not strings come back null and are
						// dropped. Every value is sent as a JSON string, e.g. taskid 42 becomes
						// "42".
						if (TextUtils.equals(k, "boardid") || TextUtils.equals(k, "taskid") || TextUtils.equals(k, "subtaskid")
								|| TextUtils.equals(k, "status") || TextUtils.equals(k, "attempt_id")) {
							value = Long.toString(extra.getLong(k));
						} else if (TextUtils.equals(k, "loggedtime")) {
							value = Float.toString(extra.getFloat(k));
						} else {
							value = extra.getString(k);
						}
						if (value != null) {
							jsonParam.put(k, value);
						}
					}

					byte[] postDataBytes = jsonParam.toString().getBytes(StandardCharsets.UTF_8);
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(postDataBytes);
					outputStream.close();
				}
			}
		} catch (Exception e) {
			// A failure before the request is sent carries only the exception, never a server
			// message.
			notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra, e);
			printError(e, broadcastAction, functionName);
			return;
		}

		try {
			int responseCode = connection.getResponseCode();
			// Both 200 and 204 count as success. Every other code is reported with whatever
			// message the error body or status line provides.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				InputStream inputStream = connection.getInputStream();
				String version = connection.getHeaderField("X-Lornebex-Version");
				// The backend version goes into the caller's own bundle, so it comes back under
				// extra_extra_sent. It is null when the header is absent.
				extra.putString("EXTRA_BACKEND_VERSION", version);
				Bundle result = processResponse(inputStream, functionName, functionID, extra);
				// An HTTP success can still carry a failed status from processResponse. The
				// API-key message maps to APIKEYException so the caller shows the key prompt.
				if (result != null && result.containsKey("extra_function_status") && !result.getBoolean("extra_function_status")) {
					notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra,
							result.getInt("extra_error_message") == R.string.youneedgenerateapikey ? new APIKEYException() : new HttpResponseException(responseCode));
				} else {
					notifyFunctionResult(this, broadcastAction, functionName, result, true, requestCode, extra, null);
				}
			} else {
				sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, new HttpResponseException(responseCode), tryToParseServerError(connection));
			}
		} catch (Exception e) {
			// Parsing the error body can throw too. In that case the second exception is reported
			// with no server message.
			try {
				sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, e, tryToParseServerError(connection));
			} catch (Exception e1) {
				notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra, e1);
				printError(e1, broadcastAction, functionName);
			}
		}
	}

	/**
	 * Sends every extra except the name and request code as URL-encoded form fields. A success
	 * delivers the list under "subdomains".
	 */
	private void processFunctionGetAllSubdomainsForEmail(String broadcastAction, String functionName, Bundle extra, int requestCode) {
		String visitUrl = getGetAllSubdomainsForEmailURL(this);
		URL url;
		HttpURLConnection connection;
		try {
			url = new URL(visitUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setConnectTimeout(60000);
			connection.addRequestProperty("k-mobile", "1");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			Uri.Builder builderFirst = new Uri.Builder();
			for (String k : extra.keySet()) {
				if (TextUtils.equals(k, "extra_function_name") || TextUtils.equals(k, "extra_request_code")) {
					continue;
				}
				builderFirst.appendQueryParameter(k, extra.getString(k));
			}

			String query = builderFirst.build().getEncodedQuery();

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
		} catch (Exception e) {
			sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, e, null);
			return;
		}

		try {
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();
				String jsonString = convertStreamToString(inputStream);
				JSONObject jObject = new JSONObject(jsonString);

				// When "response" is true, resparray is an array of subdomain strings. When it is
				// false, resparray is an object holding the error.
				boolean result = jObject.getBoolean("response");
				if (result) {
					JSONArray arr = jObject.getJSONArray("resparray");
					ArrayList<String> domaindsInArray = new ArrayList<>();

					for (int i = 0; i < arr.length(); i++) {
						try {
							domaindsInArray.add(arr.getString(i));
						} catch (JSONException e) {
							/**
							 * Log the parsing error for debugging
							 */
							Log.d("LornebexService", "Error parsing JSON", e);
							FirebaseCrashlytics.getInstance().recordException(e);
							// One unreadable entry fails the whole lookup rather than returning a
							// partial list.
							notifyFunctionResult(this, broadcastAction, functionName, null, false, requestCode, extra, e);
							return;
						}
					}
					Bundle extraToSend = new Bundle();
					extraToSend.putStringArrayList("subdomains", domaindsInArray);
					notifyFunctionResult(this, broadcastAction, functionName, extraToSend, true, requestCode, extra, null);
				} else {
					String errorMessage = "";
					try {
						errorMessage = jObject.getJSONObject("resparray").toString();
					} catch (Exception e) {
						/**
						 * Log the parsing error for debugging
						 */
						Log.d("LornebexService", "Error parsing resparray", e);
						FirebaseCrashlytics.getInstance().recordException(e);
					}
					// If the error object is missing or empty, the generic unknown-error string is
					// shown instead.
					errorMessage = !TextUtils.isEmpty(errorMessage) ? errorMessage : getString(R.string.server_returned_unknown_error);
					sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, new HttpResponseException(responseCode), errorMessage);
				}
			} else {
				sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, new HttpResponseException(responseCode), tryToParseServerError(connection));
			}
		} catch (Exception e) {
			sendBroadcastRequestFailed(this, broadcastAction, functionName, requestCode, extra, e, tryToParseServerError(connection));
		}
	}

	/**
	 * Reads an XML error body and returns the text of the first Error or response element. Without
	 * one, it keeps the last child's text read. If that yields nothing and the status is not 200,
	 * it falls back to the HTTP status message. It returns null when every step fails.
	 */
	private String tryToParseServerError(HttpURLConnection connection) {
		String errorMessage = null;
		try {
			InputStream err = connection.getErrorStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(err);
			Element documentElement = doc.getDocumentElement();
			NodeList nodeListElements = documentElement.getChildNodes();
			if (nodeListElements != null && nodeListElements.getLength() > 0) {
				for (int i = 0; i < nodeListElements.getLength(); i++) {
					Element element = (Element) nodeListElements.item(i);
					errorMessage = element.getFirstChild().getNodeValue();
					if (element.getNodeName().equalsIgnoreCase("Error") || element.getNodeName().equalsIgnoreCase("response")) {
						errorMessage = element.getFirstChild().getNodeValue();
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d("LornebexService", "Parsing server error failed.", e);
			e.printStackTrace();
		}

		try {
			if (TextUtils.isEmpty(errorMessage) && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				try {
					errorMessage = connection.getResponseMessage();
				} catch (Exception e) {
					Log.d("LornebexService", "Getting response message failed.", e);
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			Log.d("LornebexService", "Getting server response failed.", e);
			e.printStackTrace();
		}
		return errorMessage;
	}

	/**
	 * Joins lines with '\n', so the result always ends with a newline when non-empty. A read error
	 * returns what was read so far, and the stream is always closed.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// NOTIFY RESULTFUNCTION
	private static void notifyFunctionResult(Context context, String broadcastAction, String functionName,
											Bundle extraForResponse, boolean success, int requestCode, Bundle extraFromSenderActivity,
											Exception exception) {
		if (success) {
			sendBroadcastRequestSuccessful(context, broadcastAction, functionName, extraForResponse, requestCode, extraFromSenderActivity);
		} else {
			sendBroadcastRequestFailed(context, broadcastAction, functionName, requestCode, extraFromSenderActivity, exception, null);
		}
	}

	private void printError(Exception e, String broadcastAction, String functionName) {
		Log.e("LornebexService", broadcastAction + " - " + functionName);
		e.printStackTrace();
	}

	// HELPER FUNCTIONS
	public static void sendBroadcastRequestSuccessful(Context context, String broadcastAction, String functionName, Bundle extraForResponse, int requestCode, Bundle extraFromSenderActivity) {
		Intent resultIntent = new Intent(broadcastAction);
		resultIntent.putExtra("extra_function_name", functionName);
		resultIntent.putExtra("extra_function_status", true);
		resultIntent.putExtra("extra_request_code", requestCode);
		if (extraFromSenderActivity != null) {
			resultIntent.putExtra("extra_extra_sent", extraFromSenderActivity); // Always add the recieved extra
		}
		if (extraForResponse != null) {
			// These keys land at the top level of the intent, so a response key named like the
			// status keys above would overwrite them.
			resultIntent.putExtras(extraForResponse); // When needing to return information as a result from processing
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	public static void sendBroadcastRequestFailed(Context context, String broadcastAction, String functionName, int requestCode, Bundle extraFromSenderActivity, Exception exception, String errorMessage) {
		Intent resultIntent = new Intent(broadcastAction);
		resultIntent.putExtra("extra_function_name", functionName);
		resultIntent.putExtra("extra_function_status", false);
		resultIntent.putExtra("extra_request_code", requestCode);
		if (extraFromSenderActivity != null) {
			resultIntent.putExtra("extra_extra_sent", extraFromSenderActivity);
		}
		if (exception != null) {
			resultIntent.putExtra("extra_exception", exception);
		}
		if (exception != null) {
			resultIntent.putExtra("extra_exception_message", LornebexService.getExceptionMessageID(exception));
		}
		if (!TextUtils.isEmpty(errorMessage)) {
			resultIntent.putExtra("extra_server_message", errorMessage);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	/**
	 * Works with the intent received in the result handling functions. In order to show the right error.
	 * @return the correct error message.
	 */
	public static String getErrorFromIntent(Context context, Intent intent) {
		String errorMessage = context.getString(R.string.exception_error_unknown_error);
		// getExceptionMessageID returns a nonzero id for every exception. So the server message is
		// shown only for failures broadcast without an exception.
		int resourceId = intent.getIntExtra("extra_exception_message", 0);
		if (resourceId != 0) {
			errorMessage = context.getString(resourceId);
		} else {
			String serverError = intent.getStringExtra("extra_server_message");
			if (serverError != null && !serverError.isEmpty()) {
				errorMessage = serverError;
			}
		}
		return errorMessage;
	}

	public static class NoInternetConnectionException extends IOException {
		NoInternetConnectionException() { }
	}

	// Convert an error to the right error message string resource id
	private static int getExceptionMessageID(Exception e) {
		// NoInternetConnectionException, UnknownHostException and MalformedURLException are all
		// IOExceptions. They must stay above the IOException branch, or they would map to the
		// generic error.
		if (e instanceof NoInternetConnectionException || e instanceof UnknownHostException) {
			return R.string.exception_error_connection_problem;
		} else if (e instanceof NullPointerException) {
			return R.string.exception_error_unknown_error;
		} else if (e instanceof MalformedURLException) {
			return R.string.exception_error_domainerror;
		} else if (e instanceof IOException) {
			return R.string.exception_error_unknown_error;
		} else if (e instanceof ParserConfigurationException) {
			return R.string.exception_error_parsing_problem;
		} else if (e instanceof SAXException) {
			return R.string.exception_error_parsing_problem;
		} else if (e instanceof APIKEYException) {
			return R.string.youneedgenerateapikey;
		} else if (e instanceof JSONException) {
			return R.string.exception_error_parsing_problem;
		} else {
			return R.string.exception_error_unknown_error;
		}
	}
}
