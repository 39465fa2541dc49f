package com.facebook;

// Stand-in for the Facebook SDK (com.facebook; a sign-in and share service that is not rebuilt
// here), written from the project's calls.
// The reply of a GraphRequest; the stand-in has no Graph service, so a reply carries no data.

public class GraphResponse {
}
