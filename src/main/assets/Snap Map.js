// Script run in the Snap Map web page (WebServiceView.injectJavascript): none needed.
