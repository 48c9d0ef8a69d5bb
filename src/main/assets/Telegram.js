// Script run in the Telegram web page (WebServiceView.injectJavascript): none needed.
