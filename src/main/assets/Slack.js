// Script run in the Slack web page (WebServiceView.injectJavascript): none needed.
