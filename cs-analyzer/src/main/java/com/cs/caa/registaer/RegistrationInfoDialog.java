/*
 * Shows a read-only registration summary: a local ID and a four-part serial number taken from
 * LicenseController, a fixed success message, and an OK button that disposes the dialog. The
 * constructor builds the widgets and gives each serial field its own document watched by this
 * dialog. It then positions the window, and only after that fills the fields, so the listener is
 * already live when the serial parts are written. Filling splits the stored serial on hyphens into
 * t1 to t4, and getSerialNumber joins them back the same way. Focus moves from t1 to t2 to t3 to
 * t4 as each field reaches four characters.
 */
package com.cs.caa.registaer;

import com.cs.license.LicenseController;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RegistrationInfoDialog extends JDialog implements DocumentListener{

	String strUrlParam = null;
	private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel16;
    private JPanel jPanel1;
    private JPanel jPanel13;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JTextField jTextField6;
    /**
     * The four serial number segments, shown left to right with hyphen labels between them; all
     * four are set non-editable.
     */
    private JTextField t1;
    private JTextField t2;
    private JTextField t3;
    private JTextField t4;
    private JPanel mainP;
    private JLabel jLabel3;
    private JPanel jPanel14;
    private JLabel jLabel11;
    private JLabel jLabel12;
    /**
     * Creates new form RegistrationInfoDialog
     */
    public RegistrationInfoDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Must run first, because every widget field is null until initComponents creates it.
        initComponents();
        
        setTitle("Registration");
        

        // setDocument replaces each field's document, so the listener and the parent property
        // below have to be attached afterwards or they would sit on a document no longer in use.
        t1.setDocument(new TextFieldLimitedDmt(0,4));
        t2.setDocument(new TextFieldLimitedDmt(0,4));
        t3.setDocument(new TextFieldLimitedDmt(0,4));
        t4.setDocument(new TextFieldLimitedDmt(0,4));
 
        t1.getDocument().addDocumentListener(this);
        // The parent property lets the one shared listener tell which field fired, since all four
        // documents report to this same object.
        t1.getDocument().putProperty("parent", t1);
        t2.getDocument().addDocumentListener(this);
        t2.getDocument().putProperty("parent", t2);
        t3.getDocument().addDocumentListener(this);
        t3.getDocument().putProperty("parent", t3);
        t4.getDocument().addDocumentListener(this);
        t4.getDocument().putProperty("parent", t4);
        Dimension dim=java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Offsets the top-left corner from the screen centre; on a 1920x1080 screen x is 660 and y
        // is 290. setBounds then replaces the size pack chose with 500x230.
        int x=dim.width/2-300;
        int y=dim.height/2-250;
       setBounds(x,y,500,230);
       // These calls come after the listeners are attached, so writing t1 to t4 in getSN fires
       // insertUpdate for each field.
       getLocalID();
       getSN();
    }

    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jPanel2 = new JPanel();
        mainP = new JPanel();
        jPanel13 = new JPanel();
        jLabel10 = new JLabel();
        jTextField6 = new JTextField();
        jPanel5 = new JPanel();
        jLabel1 = new JLabel();
        t1 = new JTextField();
        jLabel13 = new JLabel();
        t2 = new JTextField();
        jLabel14 = new JLabel();
        t3 = new JTextField();
        jLabel15 = new JLabel();
        t4 = new JTextField();
        jLabel16 = new JLabel();
        jPanel14 = new javax.swing.JPanel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jPanel3 = new JPanel();
        jLabel3 = new JLabel();
        jButton1 = new JButton();

        // Closing disposes only this dialog; main adds its own exit when the window closes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        
        // jPanel1, jPanel4 and jPanel2 are empty spacers that pad the west, east and north edges
        // of the content pane by 50, 5 and 25 pixels.
        jPanel1.setPreferredSize(new java.awt.Dimension(50, 0));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 50, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 247, Short.MAX_VALUE)
        );

        getContentPane().add(jPanel1, java.awt.BorderLayout.WEST);

        jPanel4.setPreferredSize(new java.awt.Dimension(5, 100));

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 5, Short.MAX_VALUE)
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 247, Short.MAX_VALUE)
        );

        getContentPane().add(jPanel4, java.awt.BorderLayout.EAST);

        jPanel2.setPreferredSize(new java.awt.Dimension(400, 25));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 1434, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 25, Short.MAX_VALUE)
        );

        getContentPane().add(jPanel2, java.awt.BorderLayout.NORTH);

        mainP.setPreferredSize(new java.awt.Dimension(390, 480));
        // mainP holds three left-aligned rows, each 380 wide: local ID, serial number, and the
        // status message.
        mainP.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));

        jPanel13.setPreferredSize(new java.awt.Dimension(380, 30));
        jPanel13.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));

        jLabel10.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel10.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel10.setText("Local ID");
        jLabel10.setPreferredSize(new java.awt.Dimension(120, 25));
        jPanel13.add(jLabel10);

        jTextField6.setEditable(false);
        jTextField6.setPreferredSize(new java.awt.Dimension(200, 20));
        jPanel13.add(jTextField6);

        mainP.add(jPanel13);

        jPanel5.setPreferredSize(new java.awt.Dimension(380, 30));
        jPanel5.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));
        
        jLabel1.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("Serial Number");
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 25));
        jPanel5.add(jLabel1);

        t1.setEditable(false);
        t1.setPreferredSize(new java.awt.Dimension(40, 20));
        jPanel5.add(t1);

        jLabel13.setText("-");
        jPanel5.add(jLabel13);

        t2.setEditable(false);
        t2.setPreferredSize(new java.awt.Dimension(40, 20));
        jPanel5.add(t2);

        jLabel14.setText("-");
        jPanel5.add(jLabel14);

        t3.setEditable(false);
        t3.setPreferredSize(new java.awt.Dimension(40, 20));
        jPanel5.add(t3);

        jLabel15.setText("-");
        jPanel5.add(jLabel15);

        t4.setEditable(false);
        t4.setPreferredSize(new java.awt.Dimension(40, 20));
        jPanel5.add(t4);

        jLabel16.setFont(new java.awt.Font("Tahoma", 0, 14));
        jLabel16.setForeground(new java.awt.Color(255, 0, 0));
        jLabel16.setText("*");
        jPanel5.add(jLabel16);

        mainP.add(jPanel5);

        jPanel14.setPreferredSize(new java.awt.Dimension(380, 30));
        jPanel14.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));

        jLabel11.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel11.setPreferredSize(new java.awt.Dimension(120, 25));
        jPanel14.add(jLabel11);

        jLabel12.setFont(new java.awt.Font("Dialog", 0, 12));
        jLabel12.setForeground(new java.awt.Color(51, 153, 0));
        jLabel12.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // This text is set once here and is not changed anywhere else in the dialog.
        jLabel12.setText("Registration success");
        jLabel12.setPreferredSize(new java.awt.Dimension(120, 25));
        jPanel14.add(jLabel12);

        mainP.add(jPanel14);

        getContentPane().add(mainP, java.awt.BorderLayout.CENTER);

        jPanel3.setPreferredSize(new java.awt.Dimension(400, 40));
        jPanel3.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));

        // An empty label 180 pixels wide that pushes the OK button to the right within the
        // left-aligned bottom row.
        jLabel3.setPreferredSize(new java.awt.Dimension(180, 10));
        jPanel3.add(jLabel3);

        jButton1.setFont(new java.awt.Font("Dialog", 0, 11));
        jButton1.setText("OK");
        jButton1.setPreferredSize(new java.awt.Dimension(80, 23));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton1);

        getContentPane().add(jPanel3, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
         dispose();
    }

    /**
     * Fills the serial fields only when the stored serial splits into exactly four parts on
     * hyphens. "AB12-CD34-EF56-GH78" fills t1 to t4, while null, "AB12-CD34" or a five-part value
     * leaves all four fields empty. String.split drops trailing empty parts, so "A-B-C-" yields
     * three parts and is skipped.
     */
    private void getSN(){
    	String sn=LicenseController.serialNumber;
    	if(sn!=null){
    		String [] tmps=sn.split("-");
    		if(tmps.length==4){
    			t1.setText(tmps[0]);
    			t2.setText(tmps[1]);
    			t3.setText(tmps[2]);
    			t4.setText(tmps[3]);
    		}
    	}
    }
	private String getSerialNumber(){
		// Rebuilds the hyphenated form that getSN splits; with all four fields empty the result is
		// "---".
		String sn=t1.getText()+"-"+t2.getText()+"-"+
	t3.getText()+"-"+t4.getText();
		return sn;
	}
	/**
	 * Value holder pairing a local ID with a serial number, both null until set.
	 */
	private class RegistrationInfo {

		 private String localid = null;
		 public String getLocalid() {
			return localid;
		}

		public void setLocalid(String localid) {
			this.localid = localid;
		}

		public String getSn() {
			return sn;
		}

		public void setSn(String sn) {
			this.sn = sn;
		}

		private String sn = null;
		
		    public RegistrationInfo(String localid, String sn, String email,
		        String company, String user, String addr) {

		     this.localid = localid;
		     this.sn = sn;

		    }

		    @Override
		    public String toString() {
		        // Produces, for example, RegistrationInfo{localid=X1,sn=AB12-CD34-EF56-GH78}; a
		        // null field prints as null.
		        return "RegistrationInfo{" + 
		                "localid=" + localid + 
		                ",sn=" + sn + '}';
		    }
		}

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The dialog is built and shown on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {

         public void run() {
             // The JFrame passed as owner is never made visible; it only parents the modal dialog.
             RegistrationInfoDialog dialog =
                new RegistrationInfoDialog(new JFrame(), true);
             dialog.addWindowListener(new WindowAdapter() {

               @Override
                public void windowClosing(WindowEvent e) {
                    // Ends the JVM when the window is closed, so the undisposed owner frame cannot
                    // keep the application alive.
                    System.exit(0);
                }
            });

            dialog.setVisible(true);
            

            }
        });
    }
	// Moves focus to the next serial number field once the current one holds four characters.
	public void insertUpdate(DocumentEvent e) {
		// Compares the stored parent with ==, matching the exact field instance set in the
		// constructor. The length must equal four exactly, and t4 has no next field, so a full t4
		// moves focus nowhere.
		if(e.getDocument().getProperty("parent")==t1){
			 if(t1.getText().length()==4)
		        t2.requestFocus();
		}
		 else if(e.getDocument().getProperty("parent")==t2){
			 if(t2.getText().length()==4)
		        t3.requestFocus();

		}
		 else if(e.getDocument().getProperty("parent")==t3){
			 if(t3.getText().length()==4)
		        t4.requestFocus(); 
		}
	}
	/**
	 * Deletions never move focus.
	 */
	public void removeUpdate(DocumentEvent e) {
		
	}
	public void changedUpdate(DocumentEvent e) {
		// Only t1 is handled here, with the same four-character rule; Swing sends this callback
		// for attribute changes rather than for text inserts or removals.
		if(e.getDocument().getProperty("parent")==t1){
			 if(t1.getText().length()==4)
		        t2.requestFocus();
		}
	}
	
	private void getLocalID(){
		// Reads the value stored under the key snewID; a null result leaves the Local ID field
		// blank.
		localID = LicenseController.getLocalIDFromRegedit("snewID");
		
	    if (localID != null) {
	      jTextField6.setText(localID);
	    }
	}
	/**
	 * The last local ID read by getLocalID; it is null until the constructor calls that method, or
	 * when no value is found.
	 */
	private String localID;

}
