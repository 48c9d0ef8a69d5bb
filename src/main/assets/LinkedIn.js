// Script run in the LinkedIn web page (WebServiceView.injectJavascript): none needed.
