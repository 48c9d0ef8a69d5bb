// Script run in the Twitter web page (WebServiceView.injectJavascript): none needed.
