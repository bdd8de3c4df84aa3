/*
 * Loads one resource entry as Shift_JIS text and splits it into lines kept in an array, which
 * getLine and getLineCount read after a successful load. release clears the array when the last
 * reference goes.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextData extends Resource
{

    public final boolean load()
    {
        boolean result;
        byte resData[] = owner.getBuffer();
        DataInputStream entryData = null;
        result = false;
        try
        {
            entryData = owner.getLoader().openEntryOf(source);
            Drawing.readFully(entryData, resData, 0, source.value);
                String textStr = new String(resData, 0, source.value, "SJIS");
                java.util.Vector textVec = new java.util.Vector();
                // prevLF marks where the next line starts. For "ab\r\ncd\r\n" the first LF at 3
                // gives "ab" and prevLF becomes 4, then the LF at 7 gives "cd". Text after the
                // final LF is never added, so every line, including the last, must end in LF.
                int prevLF = 0;
                // lines end in CR LF; the character before each LF is cut off
                for (int lineLF = 0; (lineLF = textStr.indexOf(10, lineLF)) >= 0; prevLF = ++lineLF)
                    textVec.addElement(textStr.substring(prevLF, lineLF - 1));

                // lineCount equals lines.length, so getLine accepts indexes 0 through lineCount -
                // 1.
                lineCount = textVec.size();
                lines = new String[lineCount];
                for (int i = 0; i < lineCount; i++)
                    lines[i] = (String)textVec.elementAt(i);

                addRef();
                size = 1;
                result = true;
        }
        catch (Throwable ex)
        {
            owner.getContext().getApp().setError(ex);
        }
        finally
        {
            if (entryData != null)
                try
                {
                    entryData.close();
                }
                catch (Throwable ignored)
                {
                    
                }
        }
        System.gc();
        return result;
    }

    public final void release()
    {
        super.release();
        if (refCount == 0 && lines != null)
        {
            for (int i = 0; i < lines.length; i++)
                if (lines[i] != null)
                    lines[i] = null;

            lines = null;
        }
    }

    public final String getLine(int index)
    {
        return lines[index];
    }

    public final int getLineCount()
    {
        return lineCount;
    }

    public TextData(ResourceLoader library, MenuItem file, int index)
    {
        super(library, file, null, 5);
    }

    private String lines[];
    private int lineCount;
}
