// Script run in the Gmail web page (WebServiceView.injectJavascript): none needed.
