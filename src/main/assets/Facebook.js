// Script run in the Facebook web page (WebServiceView.injectJavascript): none needed.
