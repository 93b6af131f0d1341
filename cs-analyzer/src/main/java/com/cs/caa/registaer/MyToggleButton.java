/*
 * Builds a transparent panel that stacks an image over an optional white caption and can swap both
 * between a normal and an active state. The constructors load the image from a classpath resource
 * and fix the preferred size. Later, toggleImg and activeImg replace the icon, and toggleImg also
 * switches the caption between two stored strings.
 */
package com.cs.caa.registaer;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class MyToggleButton extends JPanel{

	private static final long serialVersionUID = 1L;
	   private Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");
	   private   Icon infoIcon = UIManager.getIcon("OptionPane.informationIcon");
	   private   Icon warnIcon=UIManager.getIcon("OptionPane.warningIcon");
	
	JLabel textLabel=null;
	JLabel picLabel=null;
  private String normalUrl=null;
  private String activeUrl=null;
   
   private String textA=null;
   private String textB=null;
   
   private boolean enable=true;
    /**
     * Delegates layout to the two-argument constructor, then records the active image and the two
     * captions toggleImg uses: text while inactive and textAB while active.
     */
    public MyToggleButton(String normalUrl,String activeUrl,String text,String textAB) {
    	this(normalUrl,text);
    	this.activeUrl=activeUrl;
    textA=text;
    textB=textAB;
    }
    public MyToggleButton(String normalUrl,String text) {
    	this.normalUrl=normalUrl;
    	BoxLayout boxL=new BoxLayout(this, BoxLayout.Y_AXIS);
    	this.setLayout(boxL);
    	this.setOpaque(false);
    	// The path is resolved against this class with getResource, so a leading slash means the
    	// classpath root; activeImg repeats the same lookup for each swap.
    	picLabel=new JLabel("",new ImageIcon(this.getClass().getResource(normalUrl)),JLabel.CENTER);
    	
    	this.add(picLabel);
    	
        picLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
    	// With a caption the panel gets a 5-pixel top border and is 80x45; without one it is
    	// 25x25.
    	if(text!=null){
    		this.setBorder(BorderFactory.createEmptyBorder(5,0, 0, 0));
    		textLabel=new JLabel(text);
    		textLabel.setForeground(new Color(255, 255, 255));
    		textLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
    		this.add(textLabel);
    		this.setPreferredSize(new Dimension(80,45));
    	}
    	else
    	this.setPreferredSize(new Dimension(25,25));
    	
    		}
    @Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Keeps a copy of the flag so isEnable reports the last value passed here.
		enable=b;
	}
    public boolean isEnable() {
		return enable;
	}
    public MyToggleButton(String normalUrl,String activeUrl,String text) {
    	this(normalUrl,text);
    this.activeUrl=activeUrl;
    // Overrides the size the delegated constructor chose, so this form is 40x40 with or without a
    // caption.
    setPreferredSize(new Dimension(40,40));
    }
    public void toggleImg(boolean active){
    	activeImg(active);
    	if(active)
    	textLabel.setText(textB);
    	else
    	textLabel.setText(textA);
    }
    public void activeImg(boolean isActive){
       // Without an active path, as after the two-argument constructor, the icon never changes.
       if(activeUrl!=null){
       		if(isActive)
       			picLabel.setIcon(new ImageIcon(this.getClass().getResource(activeUrl)));
	   		else
	   			picLabel.setIcon(new ImageIcon(this.getClass().getResource(normalUrl)));
       }
    }
    public void setText(String text){
    	textLabel.setText(text);;
    }
    public static void main(String[] args) {
    
    
    }
    
}
