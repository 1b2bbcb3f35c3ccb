package com.telvovia.stbemu.web;

/**
 * Placeholder for the helper that the activity keeps for the page's XMLHttpRequests; it has no
 * members yet.
 */
public class XMLHttpRequestHelper {
}
