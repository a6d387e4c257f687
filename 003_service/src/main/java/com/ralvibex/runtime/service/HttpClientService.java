/*
 * Declares a small HTTP client abstraction: several POST overloads that take the body as a stream,
 * a string, a form map or a ready entity, plus a GET. Every call returns Apache's
 * CloseableHttpResponse, which the caller must close.
 */
package com.ralvibex.runtime.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * http服务的封装
 */
public interface HttpClientService {
  public CloseableHttpResponse post(URL url, InputStream body) throws IOException;

  public CloseableHttpResponse post(URL url, String body) throws IOException;

  /**
   * The charset controls how the string body is encoded into bytes.
   */
  public CloseableHttpResponse post(URL url, String body, Charset charset) throws IOException;

  /**
   * The map entries are sent as URL-encoded form fields.
   */
  public CloseableHttpResponse post(URL url, Map<String, String> param) throws IOException;

  public CloseableHttpResponse post(URL url, Map<String, String> param, Charset charset) throws IOException;

  public CloseableHttpResponse post(URL url, HttpEntity entity) throws IOException;

  public CloseableHttpResponse get(URL url) throws IOException;
}
