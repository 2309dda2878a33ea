/*
 * Implements WebServiceInterface on top of Volley by building one request per call and handing it
 * to the queue reached through FabricMobileBackend.getInstance(). The asynchronous methods report
 * through a completion handler. On success the handler gets the parsed response; on error it gets
 * null after the error is logged. The Sync methods pass a RequestFuture as both listeners and
 * block the calling thread on it for a fixed time, returning null on any failure, interruption or
 * timeout. Every request except the one built in post gets a retry policy derived from
 * DEFAULT_TIMEOUT.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest

import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONObject

internal class VolleyWebService : WebServiceInterface {

	companion object {
		/**
		 * Evaluates to "Fabric.VolleyWebService". It is used for every log line and is passed with
		 * each request to addToRequestQueue.
		 */
		val TAG: String = "Fabric.${VolleyWebService::class.java.simpleName}"
		/**
		 * Given in seconds. It is multiplied by 1000 for Volley's millisecond retry policy and is
		 * also the default wait in networkRequest.
		 */
		const val DEFAULT_TIMEOUT = 30
		const val GET = Request.Method.GET
		const val POST = Request.Method.POST
	}

	/**
	 * Sends an empty JSONArray as the request payload. If getInstance() returns null, nothing is
	 * queued and completionHandler is never called.
	 */
	override fun getJsonArray(path: String, completionHandler: (JSONArray?) -> Unit) {
		val getRequest = object : JsonArrayRequest(GET,
				path,
				JSONArray(),
				Response.Listener { response ->
					completionHandler(response)
				},
				Response.ErrorListener { error ->
					Log.e(TAG, "getJsonArray request failed.")
					Log.e(TAG, "- Cause: " + error.cause)
					Log.e(TAG, "- Message: " + error.message)
					Log.e(TAG, "- Error: " + error)
					completionHandler(null)
				}) {
			// Replaces the request's header map, so Content-Type is the only header this request
			// adds.
			override fun getHeaders(): MutableMap<String, String> {
				val headers = HashMap<String, String>()
				headers.put("Content-Type", "application/json")
				return headers
			}
		}

		// The first attempt times out after 30 * 1000 = 30000 ms, and one retry is allowed. With a
		// backoff multiplier of 1f, Volley adds 30000 * 1 to the timeout, so the retry gets 60000
		// ms.
		getRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(getRequest, TAG)
	}

	override fun getJsonArraySync(path: String): JSONArray? {
		val future = RequestFuture.newFuture<JSONArray>()
		// The future is both the success and the error listener. A Volley error therefore surfaces
		// from get() as an ExecutionException.
		val getRequest = JsonArrayRequest(GET, path, JSONArray(), future, future)

		getRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(getRequest, TAG)

		try {
			// Waits at most 10 s, which is shorter than the 30 s request timeout. A slow server
			// thus yields a TimeoutException and null while the request may still be running in
			// the queue.
			return future.get(10, TimeUnit.SECONDS)
		} catch (e: InterruptedException) {
			Log.e(TAG, e.toString())
		} catch (e: ExecutionException) {
			Log.e(TAG, e.toString())
		} catch (e: TimeoutException) {
			Log.e(TAG, e.toString())
		}

		// Reached only after one of the caught exceptions. The caller cannot tell a network error
		// from an interruption or a timeout.
		return null
	}

	override fun getJsonObject(path: String, completionHandler: (JSONObject?) -> Unit) {
		val getRequest = object : JsonObjectRequest(GET,
				path,
				JSONObject(),
				Response.Listener { response ->
					completionHandler(response)
				},
				Response.ErrorListener { error ->
					Log.e(TAG, "getJsonObject request failed.")
					Log.e(TAG, "- Cause: " + error.cause)
					Log.e(TAG, "- Message: " + error.message)
					Log.e(TAG, "- Error: " + error)
					completionHandler(null)
				}) {
			override fun getHeaders(): MutableMap<String, String> {
				val headers = HashMap<String, String>()
				headers.put("Content-Type", "application/json")
				return headers
			}
		}

		getRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(getRequest, TAG)
	}

	override fun getJsonObjectSync(path: String): JSONObject? {
		// Sends a GET with an empty JSONObject payload and no extra headers, then waits up to
		// DEFAULT_TIMEOUT, which is 30 s.
		return networkRequest(GET, path)
	}

	override fun getString(path: String, completionHandler: (String?) -> Unit) {
		val getRequest = object : StringRequest(GET,
				path,
				Response.Listener { response ->
					completionHandler(response)
				},
				Response.ErrorListener { error ->
					Log.e(TAG, "getString request failed.")
					Log.e(TAG, "- Cause: " + error.cause)
					Log.e(TAG, "- Message: " + error.message)
					Log.e(TAG, "- Error: " + error)
					completionHandler(null)
				}
		) {
			// Unlike the JSON getters, this request declares text/html as its Content-Type header.
			override fun getHeaders(): MutableMap<String, String> {
				val headers = HashMap<String, String>()
				headers.put("Content-Type", "text/html")
				return headers
			}
		}

		getRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(getRequest, TAG)
	}

	override fun getStringSync(path: String) : String? {
		val future = RequestFuture.newFuture<String>()
		val getRequest = StringRequest(GET, path, future, future)


		getRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(getRequest, TAG)

		try {
			return future.get(10, TimeUnit.SECONDS)
		} catch (e: InterruptedException) {
			Log.e(TAG, e.toString())
		} catch (e: ExecutionException) {
			Log.e(TAG, e.toString())
		} catch (e: TimeoutException) {
			Log.e(TAG, e.toString())
		}

		return null
	}

	/**
	 * Blocking JSON request for any Volley method code, such as GET or POST. It sends jsonPayload
	 * as the body and waits up to timeout seconds for a JSONObject, returning null on failure.
	 */
	fun networkRequest(requestMethod: Int, path: String,
							   jsonPayload: JSONObject = JSONObject(), headers: HashMap<String, String> = HashMap(),
							   timeout: Int = DEFAULT_TIMEOUT): JSONObject? {
		val future = RequestFuture.newFuture<JSONObject>()
		val request = object : JsonObjectRequest(requestMethod, path, jsonPayload, future, future) {
			override fun getHeaders(): MutableMap<String, String> {
				// Returns the caller's map as given. The default empty map means no custom headers
				// are added.
				return headers
			}
		}

		// The retry policy always uses DEFAULT_TIMEOUT, whatever timeout is passed. That parameter
		// only bounds the wait on the future below.
		request.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(request, TAG)

		try {
			return future.get(timeout.toLong(), TimeUnit.SECONDS)
		} catch (e: InterruptedException) {
			Log.e(TAG, e.toString())
		} catch (e: ExecutionException) {
			Log.e(TAG, e.toString())
		} catch (e: TimeoutException) {
			Log.e(TAG, e.toString())
		}

		return null
	}

	override fun post(path: String, params: JSONObject, completionHandler: (JSONObject?) -> Unit) {
		val postRequest = object : JsonObjectRequest(POST,
				path,
				params,
				Response.Listener { response ->
					completionHandler(response)
				},
				Response.ErrorListener { error ->
					Log.e(TAG, "post request failed.")
					Log.e(TAG, "- Cause: " + error.cause)
					Log.e(TAG, "- Message: " + error.message)
					Log.e(TAG, "- Error: " + error)
					completionHandler(null)
				}) {
			override fun getHeaders(): MutableMap<String, String> {
				val headers = HashMap<String, String>()
				headers.put("Content-Type", "application/json")
				return headers
			}
		}

		// No retryPolicy is set here, so Volley's default policy applies: a 2500 ms timeout with
		// one retry.
		FabricMobileBackend.getInstance()?.addToRequestQueue(postRequest, TAG)
	}

	override fun postStringWithParamsSync(path: String, params: Map<String, String>): String?  {
		val future = RequestFuture.newFuture<String>()
		// The form fields travel through the getParams override of StringWithParamsRequest, not
		// through a JSON body.
		val postRequest = StringWithParamsRequest(POST, path, params, future, future)

		postRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(postRequest, TAG)

		try {
			return future.get(10, TimeUnit.SECONDS)
		} catch (e: InterruptedException) {
			Log.e(TAG, e.toString())
		} catch (e: ExecutionException) {
			Log.e(TAG, e.toString())
		} catch (e: TimeoutException) {
			Log.e(TAG, e.toString())
		}

		return null
	}

	override fun postSyncJson(path: String, params: JSONObject?): JSONObject? {
		val future = RequestFuture.newFuture<JSONObject>()
		// A null params sends the POST with no body.
		val postRequest = JsonObjectRequest(POST, path, params, future, future)

		postRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(postRequest, TAG)

		try {
			// Waits up to 60 s, which is longer than the 10 s used by the other blocking calls.
			return future.get(60, TimeUnit.SECONDS)
		} catch (e: InterruptedException) {
			Log.e(TAG, e.toString())
		} catch (e: ExecutionException) {
			Log.e(TAG, e.toString())
		} catch (e: TimeoutException) {
			Log.e(TAG, e.toString())
		}

		return null
	}

	override fun postSyncString(path: String, params: JSONObject?): String? {
		val future = RequestFuture.newFuture<String>()
		val postRequest = object : StringRequest(POST, path, future, future) {
			// Serialises params as UTF-8 JSON text. A null params gives a null body. The response
			// itself is still read as a plain string.
			override fun getBody(): ByteArray? = params?.toString()?.toByteArray(Charsets.UTF_8)
			override fun getBodyContentType(): String = "application/json; charset=utf-8"
		}

		postRequest.retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT * 1000, 1, 1f)
		FabricMobileBackend.getInstance()?.addToRequestQueue(postRequest, TAG)

		try {
			return future.get(60, TimeUnit.SECONDS)
		} catch (e: InterruptedException) {
			Log.e(TAG, e.toString())
		} catch (e: ExecutionException) {
			Log.e(TAG, e.toString())
		} catch (e: TimeoutException) {
			Log.e(TAG, e.toString())
		}

		return null
	}

	/**
	 * Volley builds a POST body from getParams by URL-encoding the returned map as form data. This
	 * subclass supplies the fixed map it was given, and the response is delivered as a String.
	 */
	class StringWithParamsRequest(method: Int, path: String,
										  private val overrideParams: Map<String, String>,
										  future: RequestFuture<String>,
										  err: RequestFuture<String>) : StringRequest(method, path, future, err) {

		override fun getParams(): Map<String, String> {
			return overrideParams
		}

	}

}
