/*
 * Implements the HTTP client abstraction on one shared Apache HttpClient that does not reuse
 * connections. Each POST overload turns its body into an HttpEntity, defaulting to UTF-8 for
 * strings and forms, and passes it on to post(URL, HttpEntity). That method and get both go
 * through send. When a proxy URI is configured, send redirects the request to the proxy and
 * carries the real target in an X-FORWARD-TO header. close releases the client when the container
 * destroys the bean.
 */
package com.ralvibex.runtime.service.internal;

import com.ralvibex.runtime.service.HttpClientService;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

public class DefaultHttpClientService implements HttpClientService {
  private CloseableHttpClient client;
  private URI proxy;
  private Charset charset = StandardCharsets.UTF_8;

  public DefaultHttpClientService(URI proxy) {
    HttpClientBuilder builder = HttpClientBuilder.create();
    // No connection is kept alive for reuse, so each request opens its own connection.
    builder.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
    client = builder.build();
    this.proxy = proxy;
  }

  @PreDestroy
  public void close() {
    IOUtils.closeQuietly(client);
  }

  @Override
  public CloseableHttpResponse post(URL url, InputStream body) throws IOException {
    // The stream's length is unknown, so the body is sent chunked. It can be read only once, so
    // the request cannot be repeated.
    return post(url, new InputStreamEntity(body));
  }

  @Override
  public CloseableHttpResponse post(URL url, String body) throws IOException {
    return post(url, body, charset);
  }

  @Override
  public CloseableHttpResponse post(URL url, String body, Charset charset) throws IOException {
    return post(url, new StringEntity(body, charset));
  }

  @Override
  public CloseableHttpResponse post(URL url, Map<String, String> param) throws IOException {
    return post(url, param, charset);
  }

  @Override
  public CloseableHttpResponse post(URL url, Map<String, String> param, Charset charset) throws IOException {
    // Field order follows the map's iteration order, which a HashMap does not fix.
    List<BasicNameValuePair> list = new ArrayList<>();
    for (Map.Entry<String, String> entry : param.entrySet()) {
      list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
    }
    // As an example, the entries a=1 and b="x y" are encoded as a=1&b=x+y in the given charset.
    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, charset);
    return post(url, entity);
  }

  @Override
  public CloseableHttpResponse post(URL url, HttpEntity entity) throws IOException {
    HttpPost post = new HttpPost(url.toString());
    post.setEntity(entity);
    return send(post);

  }

  @Override
  public CloseableHttpResponse get(URL url) throws IOException {
    HttpGet request = new HttpGet(url.toString());
    return send(request);
  }

  private CloseableHttpResponse send(HttpRequestBase request) throws IOException {

    if (proxy != null) {
      request.addHeader("X-FORWARD-TO", request.getURI().toString());
      request.setURI(proxy);
    }
    // The caller owns the returned response and must close it to release the connection.
    return client.execute(request);
  }

  /**
   * A manual run that posts a short string through a proxy and prints the response body.
   */
  public static void main(String[] args) throws MalformedURLException, IOException, URISyntaxException {
    CloseableHttpResponse resp =
        new DefaultHttpClientService(new URI("http://172.19.60.164:8800"))
            .post(new URL("http://requestb.in/1kujx2t1?abc=1&z=2"), "hahah");


    System.out.println(IOUtils.toString(resp.getEntity().getContent()));
  }
}
