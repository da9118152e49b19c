package cl.renvetor.http;

import org.apache.http.entity.StringEntity;

/**
 * Defines action needed to get an action result.
 */
public interface IHttpAction {

	public String getUrl();

	public void setUrl(String... params);

	/**
	 * Building a request handles only GET and POST.
	 */
	public HttpMethod getHttpMethod();

	void setRequestBody(String... strValue);

	/**
	 * May return null; the POST is then sent without a body.
	 */
	StringEntity getRequestBody();

	/**
	 * Parse Server Response and pack it in corresponding ActionResponse Object
	 */
	HttpActionResponse getActionResponse(String resp);

	/**
	 * Enumerator indicates which HttpMethod the actions uses
	 */
	public enum HttpMethod {
		GET, POST;
	}
}
