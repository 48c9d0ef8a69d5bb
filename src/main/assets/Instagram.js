// Script run in the Instagram web page (WebServiceView.injectJavascript): none needed.
