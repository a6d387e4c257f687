package com.ralvibex.example;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Plain HTTP calls to a started application, with an optional cookie.
 */
class Http {

    private final RestTemplate rest = new RestTemplate();

    private final int port;

    Http(int port) {
        this.port = port;
    }

    ResponseEntity<String> get(String path, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        if (cookie != null) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        return rest.exchange("http://127.0.0.1:" + port + path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    static String setCookie(ResponseEntity<?> response) {
        List<String> cookies = response.getHeaders().get(HttpHeaders.SET_COOKIE);
        return cookies == null ? null : cookies.get(cookies.size() - 1);
    }
}
