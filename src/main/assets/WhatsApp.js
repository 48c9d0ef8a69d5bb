// Script run in the WhatsApp web page (WebServiceView.injectJavascript): none needed.
