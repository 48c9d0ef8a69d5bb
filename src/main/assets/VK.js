// Script run in the VK web page (WebServiceView.injectJavascript): none needed.
