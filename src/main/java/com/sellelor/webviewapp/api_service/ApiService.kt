package com.sellelor.webviewapp.api_service

import java.util.Locale

// The popup API's address; tests and the start class point it at a server on this machine.
var popupApiUrl = "https://popup-api.example/"

fun getMainApiRequestParams(): String = "?lang=" + Locale.getDefault().language
