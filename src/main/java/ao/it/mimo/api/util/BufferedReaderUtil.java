/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as UTF-8 text. GET,
 * JSON POST and multipart upload each build their body, then pass through execute and connect,
 * which writes the body, reads the status and, for 400 or more, saves the error body and its
 * details. The error fields belong to the instance, are unsynchronized, and each call overwrites
 * error, so hasError and getErrorDetails describe only the latest call.
 */
package ao.it.mimo.api.util;

import ao.it.mimo.api.exception.MimoException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pedidos HTTP ao servidor MIMO; devolve o corpo da resposta, ou o corpo do erro quando o estado e 400 ou mais
 */
public class BufferedReaderUtil {

	/**
	 * Separates multipart parts; it must not occur inside the uploaded bytes, or the part ends
	 * early.
	 */
	private static final String BOUNDARY = "----MimoBoundary7MA4YWxkTrZu0gW";

	private boolean error;
	private String errorJson;
	private String errorDetails;

	public String executeHttpGet(String url) throws MimoException {
		return execute(url, null, null);
	}

	public String executeHttpPost(String url, Object object) throws MimoException {
		// Serialized with the shared Gson, so Date fields go out as epoch milliseconds.
		return execute(url, "application/json", JsonConverter.GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
	}

	public String uploadFile(String url, byte[] bytes, String fileName) throws MimoException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(bytes);
		// The closing delimiter needs the trailing dashes to end the multipart body.
		body.writeBytes(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

		return execute(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	public InputStream getInputStream(String url) throws MimoException {
		try {
			HttpURLConnection connection = connect(url, null, null);
			// On error the error stream has already been consumed into errorJson, so an empty
			// stream is returned.
			return error ? InputStream.nullInputStream() : connection.getInputStream();
		} catch (IOException e) {
			throw new MimoException(e.getMessage());
		}
	}

	public boolean hasError() {
		return error;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	private String execute(String url, String contentType, byte[] body) throws MimoException {
		try {
			HttpURLConnection connection = connect(url, contentType, body);
			// On error, returns the saved error body instead of the normal body.
			return error ? errorJson : read(connection.getInputStream());
		} catch (IOException e) {
			throw new MimoException(e.getMessage());
		}
	}

	private HttpURLConnection connect(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

		// A null body leaves the request as GET; writing output makes HttpURLConnection send a
		// POST.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream outputStream = connection.getOutputStream()) {
				outputStream.write(body);
			}
		}

		// getResponseCode sends the request; for 400 and above getInputStream would throw, so the
		// error stream is read instead.
		error = connection.getResponseCode() >= 400;
		if (error) {
			errorJson = read(connection.getErrorStream());
			try {
				// Example: {"details":"x"} gives x; JSON without details keeps the whole body;
				// non-JSON text throws and is kept as is.
				errorDetails = new JSONObject(errorJson).optString("details", errorJson);
			} catch (JSONException e) {
				errorDetails = errorJson;
			}
		}
		return connection;
	}

	private String read(InputStream inputStream) throws IOException {
		// getErrorStream can return null when there is no body; that reads as an empty string.
		if (inputStream == null)
			return "";

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			// Joining with \n turns CRLF into LF and drops any final newline.
			return reader.lines().collect(Collectors.joining("\n"));
		}
	}

}
