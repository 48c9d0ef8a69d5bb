// Script run in the Skype web page (WebServiceView.injectJavascript): none needed.
