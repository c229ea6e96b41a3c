/*
 * Swing window that hosts a JNBSCPlayer and maps its sliders and check boxes onto the player and
 * its decoder. The constructor builds the widgets, places the player in jPanel1, pushes the
 * initial settings and subscribes to status changes. Slider and check-box handlers call
 * UpdateControls or UpdateOptions, which copy every current value each time; the Use IQ box and
 * the File > Open item instead go through Restart, which stops the player and reopens the chosen
 * file. When the player reports finished, Restart replays the file, so playback loops until
 * another file is picked or the window closes.
 */
package valbevel;

import PelleLio.JNBSCPlayer;
import PelleLio.NBSCDecoder;
import PelleLio.StatusChangedEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class MainForm extends javax.swing.JFrame {

    /**
     * Folder the open dialog starts in; replaced by the parent folder of each file the user picks.
     */
    String curdir="c:\\temp\\nbsc-record\\";
    /**
     * Path of the file Restart reopens; keeps its initial empty value until a file is chosen.
     */
    String curfile="";

    /**
     * Created in the constructor only after initComponents, so any handler that ran before that
     * point would find it null.
     */
    JNBSCPlayer pl;
    /** Creates new form MainForm */
    public MainForm() {
        // Must run first: it creates jPanel1 and every slider and box that the following calls
        // read.
        initComponents();

        pl=new JNBSCPlayer();
        // With no constraint, BorderLayout puts the player in the center, so it fills jPanel1.
        jPanel1.add(pl);

        // Pushes the slider and box defaults set in initComponents to the player; both methods do
        // nothing while the decoder is null.
        UpdateControls();
        UpdateOptions();
        
        // Each status change re-runs both update methods, so settings are copied again to whatever
        // decoder the player then returns, and a finished status restarts the file.
        pl.addStatusChangedEventListener(new StatusChangedEventListener() {
            public void StatusChanged() {
                PlayerStatusChanged();
            }
        });
    }

    /**
     * Converts slider positions to decoder factors. With the initial values, colour 70 gives
     * saturation 0.7, tint 0 gives 0 (range -4 to 4, from -100..100 divided by 25), brightness 20
     * gives 0.2 (range -0.4 to 0.6) and contrast 120 gives 1.2 (range 0 to 2).
     */
    private void UpdateControls(){
        NBSCDecoder d=pl.getDecoder();
        if(d==null)return;
        d.setSaturation(trColour.getValue()/100.0);
        d.setTint(trTint.getValue()/25.0);
        d.setBrightness(trBright.getValue()/100.0);
        d.setContrast(trContrast.getValue()/100.0);
    }

    /**
     * Copies every box state on each call, not only the one that changed, so any single handler
     * keeps all options in step. Use IQ is absent here: it reaches the player only as an argument
     * to Open in Restart.
     */
    private void UpdateOptions(){
        NBSCDecoder d=pl.getDecoder();
        if(d==null)return;
        d.setMuteV(cbMuteV.isSelected());
        d.setMuteU(cbMuteU.isSelected());
        d.setMuteY(cbMuteY.isSelected());
        d.setLineComb(cbLineComb.isSelected());
        pl.setSmooth(cbSmooth.isSelected());
        pl.setRotate(cbRotate.isSelected());
    }
    
    /**
     * The status is logged to standard error before the settings are reapplied.
     */
    private void PlayerStatusChanged(){
        System.err.println("Player status changed: " + pl.getStatus().toString());
        UpdateControls();
        UpdateOptions();
        // A finished stream is reopened from its start; any error while reopening is shown in a
        // dialog rather than thrown back to the player.
        if(pl.getStatus() == JNBSCPlayer.PlayerStatus.finished){
            //Restart from begining
            try {
                Restart();
            } catch (Exception e){
                ReportError(e);
            }
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        trBright = new javax.swing.JSlider();
        trContrast = new javax.swing.JSlider();
        jPanel5 = new javax.swing.JPanel();
        trColour = new javax.swing.JSlider();
        trTint = new javax.swing.JSlider();
        jPanel6 = new javax.swing.JPanel();
        cbMuteY = new javax.swing.JCheckBox();
        cbMuteU = new javax.swing.JCheckBox();
        cbMuteV = new javax.swing.JCheckBox();
        cbUseIQ = new javax.swing.JCheckBox();
        cbSmooth = new javax.swing.JCheckBox();
        cbLineComb = new javax.swing.JCheckBox();
        cbRotate = new javax.swing.JCheckBox();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();

        // Closing the window ends the whole application, player included.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setBackground(new java.awt.Color(102, 255, 102));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.Y_AXIS));

        jPanel3.setBackground(new java.awt.Color(255, 255, 153));
        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.LINE_AXIS));

        jPanel4.setLayout(new java.awt.BorderLayout());

        // Brightness runs -40..60; where a bound is not set the JSlider default applies, so
        // contrast and colour run 0..200 and tint -100..100.
        trBright.setMaximum(60);
        trBright.setMinimum(-40);
        trBright.setValue(20);
        // Each listener is attached after its slider's range and value are set, so those setup
        // calls do not fire UpdateControls, which dereferences pl, before the constructor creates
        // the player.
        trBright.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                trBrightStateChanged(evt);
            }
        });
        jPanel4.add(trBright, java.awt.BorderLayout.CENTER);

        trContrast.setMaximum(200);
        trContrast.setValue(120);
        trContrast.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                trContrastStateChanged(evt);
            }
        });
        jPanel4.add(trContrast, java.awt.BorderLayout.PAGE_START);

        jPanel3.add(jPanel4);

        jPanel5.setLayout(new java.awt.BorderLayout());

        trColour.setMaximum(200);
        trColour.setValue(70);
        trColour.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                trColourStateChanged(evt);
            }
        });
        jPanel5.add(trColour, java.awt.BorderLayout.CENTER);

        trTint.setMinimum(-100);
        trTint.setValue(0);
        trTint.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                trTintStateChanged(evt);
            }
        });
        jPanel5.add(trTint, java.awt.BorderLayout.PAGE_START);

        jPanel3.add(jPanel5);

        jPanel2.add(jPanel3);

        jPanel6.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        cbMuteY.setText("Mute Y");
        cbMuteY.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbMuteYActionPerformed(evt);
            }
        });

        cbMuteU.setText("Mute U/I");
        cbMuteU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbMuteUActionPerformed(evt);
            }
        });

        cbMuteV.setText("Mute V/Q");
        cbMuteV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbMuteVActionPerformed(evt);
            }
        });

        // Use IQ and Smooth start checked; Smooth is applied by UpdateOptions, while Use IQ is
        // read only when Restart opens a file.
        cbUseIQ.setSelected(true);
        cbUseIQ.setText("Use IQ");
        cbUseIQ.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbUseIQActionPerformed(evt);
            }
        });

        cbSmooth.setSelected(true);
        cbSmooth.setText("Smooth");
        cbSmooth.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbSmoothActionPerformed(evt);
            }
        });

        cbLineComb.setText("Line Comb");
        cbLineComb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbLineCombActionPerformed(evt);
            }
        });

        cbRotate.setText("Rotate");
        cbRotate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbRotateActionPerformed(evt);
            }
        });

        // The check boxes sit on one baseline-aligned row; the trailing container gap is the part
        // of the row that stretches.
        org.jdesktop.layout.GroupLayout jPanel6Layout = new org.jdesktop.layout.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel6Layout.createSequentialGroup()
                .add(cbMuteY)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(cbMuteU)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cbMuteV)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(cbUseIQ)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(cbSmooth)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(cbLineComb)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(cbRotate)
                .addContainerGap(181, Short.MAX_VALUE))
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel6Layout.createSequentialGroup()
                .add(jPanel6Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(cbMuteY)
                    .add(cbMuteU)
                    .add(cbMuteV)
                    .add(cbUseIQ)
                    .add(cbSmooth)
                    .add(cbLineComb)
                    .add(cbRotate))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel2.add(jPanel6);

        jMenu1.setText("File");

        // Ctrl+O opens the same file chooser as clicking the menu item.
        jMenuItem1.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItem1.setText("Open...");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Both panels stretch to the window width; vertically jPanel1 takes all extra height while
        // jPanel2 keeps its preferred 76 pixels below it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 644, Short.MAX_VALUE)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 644, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 76, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * All four slider handlers share UpdateControls, which resends all four values.
     */
    private void trTintStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_trTintStateChanged
        UpdateControls();
    }//GEN-LAST:event_trTintStateChanged

    private void trColourStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_trColourStateChanged
        UpdateControls();
    }//GEN-LAST:event_trColourStateChanged

    private void trBrightStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_trBrightStateChanged
        UpdateControls();
    }//GEN-LAST:event_trBrightStateChanged

    private void trContrastStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_trContrastStateChanged
        UpdateControls();
    }//GEN-LAST:event_trContrastStateChanged

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed

        // A new chooser is built for each Open, starting in curdir; any exception from setting
        // that folder is caught so the dialog still appears.
        JFileChooser ch=new JFileChooser();
        try {
            ch.setCurrentDirectory(new File(curdir));
        } catch(Exception e){}
        if(ch.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
                try {
                    // curfile and curdir are updated before Restart, so if opening fails they
                    // already name the new file and a later restart tries it again.
                    curfile=ch.getSelectedFile().getCanonicalPath();
                    curdir=ch.getSelectedFile().getParent();
                    Restart();
                } catch(Exception e){
                    ReportError(e);
                }
        }

    }//GEN-LAST:event_jMenuItem1ActionPerformed

    /**
     * The player is stopped even when no file is set, so toggling Use IQ before any Open only
     * stops it.
     */
    private void Restart() throws Exception {
        pl.Stop();
        // Skips the Open while curfile still holds its initial empty value.
        if(curfile != null && curfile != ""){
            // Each call opens a fresh buffered stream on the file, so playback starts from its
            // beginning; the Use IQ state is sampled only here.
            pl.Open(new BufferedInputStream( new FileInputStream(curfile)),cbUseIQ.isSelected());
        }
    }

    private void cbMuteYActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbMuteYActionPerformed
        UpdateOptions();
    }//GEN-LAST:event_cbMuteYActionPerformed

    private void cbMuteUActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbMuteUActionPerformed
        UpdateOptions();
    }//GEN-LAST:event_cbMuteUActionPerformed

    private void cbMuteVActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbMuteVActionPerformed
        UpdateOptions();
    }//GEN-LAST:event_cbMuteVActionPerformed

    /**
     * Toggling restarts the current file from its start, since only a new Open applies the Use IQ
     * setting.
     */
    private void cbUseIQActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbUseIQActionPerformed
        try {
            Restart();
        } catch(Exception e){
            ReportError(e);
        }
    }//GEN-LAST:event_cbUseIQActionPerformed

    private void cbSmoothActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbSmoothActionPerformed
        UpdateOptions();
    }//GEN-LAST:event_cbSmoothActionPerformed

    private void cbLineCombActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbLineCombActionPerformed
        UpdateOptions();
    }//GEN-LAST:event_cbLineCombActionPerformed

    private void cbRotateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbRotateActionPerformed
        UpdateOptions();
    }//GEN-LAST:event_cbRotateActionPerformed

    /**
     * Shows the exception text followed by its full stack trace in a modal message dialog.
     */
    private void ReportError(Exception e){
        StringWriter sw=new StringWriter();
        sw.write(e.toString());
        sw.write("\n");
        e.printStackTrace(new PrintWriter(sw));

        JOptionPane.showMessageDialog(this, sw.toString());
    }
    /**
     * Main application entry point
     */
    public static void main(String args[]) {
        // Builds and shows the window on the event dispatch thread, where Swing components are
        // meant to be created.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MainForm().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox cbLineComb;
    private javax.swing.JCheckBox cbMuteU;
    private javax.swing.JCheckBox cbMuteV;
    private javax.swing.JCheckBox cbMuteY;
    private javax.swing.JCheckBox cbRotate;
    private javax.swing.JCheckBox cbSmooth;
    private javax.swing.JCheckBox cbUseIQ;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    /**
     * Slider values reach the decoder divided by 100 (tint by 25), so changing a range here
     * changes the decoder's range too.
     */
    private javax.swing.JSlider trBright;
    private javax.swing.JSlider trColour;
    private javax.swing.JSlider trContrast;
    private javax.swing.JSlider trTint;
    // End of variables declaration//GEN-END:variables

}
