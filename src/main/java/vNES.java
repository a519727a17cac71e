/*
 * Connects the MIDlet lifecycle to NesEmulator's static state. The constructor restores state from
 * the config record, or stores a default record when none exists. destroyApp stops emulation and
 * writes the state back to config, while pauseApp and startApp toggle the paused flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class vNES extends MIDlet {
    
    /**
     *Creates the main canvas and restores the stored configuration.
     */
    public vNES() {
        NesEmulator.canvas = new MainCanvas(this);
        
        //Load recently stored game
        byte[] b = null;
        try{
        b=NesEmulator.readSaveRecord("config");
        }
        catch(Exception exc) {}
        if(b==null) {
            // With no stored config, the bytes of resource /1.png are saved under that game name.
            try{NesEmulator.saveRecord("Battle City (J)",NesEmulator.readResource("/1.png"));}
            catch(Exception exc1) {}
        } else {
            InputStream bais = new ByteArrayInputStream(b);
            try{
            NesEmulator.readState(bais);
            bais.close();
            }
            catch(Exception exc1) {}
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        if(NesEmulator.running) {
            NesEmulator.stopEmulation();
        }
        // State is written to memory first so that it is stored as a single record.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
        try{
        NesEmulator.writeState(baos);
        baos.close();
        NesEmulator.saveRecord("config",baos.toByteArray());
        } catch(Exception exc1) {};
    }
    
    protected void pauseApp() {
        NesEmulator.paused = true;
    }
    
    protected void startApp() {
        NesEmulator.paused = false;
    }
}
