package melnevex.lib.ookbeeme.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response envelope holding trace id, API version, a typed payload and error. Typed counterpart of
 * userapi.result.ApiResponse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponse<T> {
	@JsonProperty("traceId")
	private String traceId;
	@JsonProperty("apiVersion")
	private String apiVersion;
	@JsonProperty("data")
	private T data;
	@JsonProperty("error")
	private ServiceError error;

	/**
	 * Success means only that no error was bound.
	 */
	public boolean isSuccess() {
		return this.error == null;
	}

	public String getApiVersion() {
		return this.apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public T getData() {
		return this.data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public ServiceError getError() {
		return this.error;
	}

	public void setError(ServiceError error) {
		this.error = error;
	}

	public String getTraceId() {
		return this.traceId;
	}
}
