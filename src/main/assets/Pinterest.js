// Script run in the Pinterest web page (WebServiceView.injectJavascript): none needed.
