package com.cs.license;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public class SendEmail {

	  private Desktop desktop = Desktop.getDesktop();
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
	   * The subject and body are concatenated unencoded, so characters that are illegal in a URI
	   * make the URI constructor fail. That error is only printed, and uri is left unchanged.
	   */
	  public void sendEmail(String emialaddress,String sub,String bd) throws IOException, URISyntaxException {
	    if (checkDesktopMail()) {
	      cmdline = emialaddress + "?subject=" +sub+ "" + "&body="
	          + bd + "";
	      try {
	        uri = new URI("mailto:" + cmdline);
	      } catch (URISyntaxException e1) {
	        e1.printStackTrace();
	      }

	      try {
	        desktop.mail(uri);
	      } catch (IOException e) {
	        e.printStackTrace();
	      }

	    }
	  }
	  
	  public void changeMouse(JLabel label) {
		  hander = new Cursor(Cursor.HAND_CURSOR);
		  label.setCursor(hander);
	  } 
   }
