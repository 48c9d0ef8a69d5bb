// Script run in the Chatwork web page (WebServiceView.injectJavascript): none needed.
