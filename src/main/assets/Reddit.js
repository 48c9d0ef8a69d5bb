// Script run in the Reddit web page (WebServiceView.injectJavascript): none needed.
