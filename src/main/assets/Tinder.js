// Script run in the Tinder web page (WebServiceView.injectJavascript): none needed.
