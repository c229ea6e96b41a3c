package valbevel;

public class Main {

    /**
     * Main application entry point
     */
    public static void main(String[] args) {
        // Does what MainForm.main does, but without the invokeLater hop.
        MainForm m=new MainForm();
        m.setVisible(true);

    }   

}
