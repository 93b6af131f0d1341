package com.cs.license;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JLabel;

public class SendEmail {

	  // Only fetched where the platform has a desktop; elsewhere getDesktop() throws.
	  private Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
	  private URI uri;

	  private String cmdline;

	  private Cursor hander;

	  

	  /**
	   * Both the platform desktop support and the MAIL action are required. Without them,
	   * sendEmail does nothing.
	   */
	  public boolean checkDesktopMail() {
	    if (Desktop.isDesktopSupported()
	        && desktop.isSupported(Desktop.Action.MAIL)) {
	      return true;
	    } else {
	      return false;
	    }
	  }

	  
	  /**
	   * The subject and body are percent-encoded (UTF-8, a space as %20) before they go into the
	   * URI. If the URI still cannot be built, the error is only printed and no mail is opened.
	   */
	  public void sendEmail(String emialaddress,String sub,String bd) throws IOException, URISyntaxException {
	    if (checkDesktopMail()) {
	      cmdline = emialaddress + "?subject=" + encode(sub) + "" + "&body="
	          + encode(bd) + "";
	      try {
	        uri = new URI("mailto:" + cmdline);
	      } catch (URISyntaxException e1) {
	        e1.printStackTrace();
	        return;
	      }

	      try {
	        desktop.mail(uri);
	      } catch (IOException e) {
	        e.printStackTrace();
	      }

	    }
	  }
	  
	  private static String encode(String text) throws IOException {
	    return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	  }

	  public void changeMouse(JLabel label) {
		  hander = new Cursor(Cursor.HAND_CURSOR);
		  label.setCursor(hander);
	  } 
   }
