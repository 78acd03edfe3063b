/*
 * Describes a cache file by its name, split at the last dot into first and last parts, together
 * with an optional Directory and a clean-up time. The File is either given directly or built
 * lazily from the directory and name the first time getFile is called. When only the two parts
 * were set, getName joins them with a dot and keeps the result.
 */
package com.garlalin.doctor.database.item;

import com.garlalin.doctor.tool.Directory;

import java.io.File;
import java.util.Date;

public class CacheFileItem {
    private Directory directory;
    private File file;
    private String name;
    private String firstName;
    private String lastName;
    private Date cleanTime;

    public CacheFileItem() {
    }

    public CacheFileItem(File file) {
        setFile(file);
    }

    /**
     * time is a millisecond offset from now, so 60000 puts cleanTime one minute ahead.
     */
    public CacheFileItem(String fileName, long time) {
        setName(fileName);
        cleanTime = new Date(System.currentTimeMillis() + time);
    }

    public Date getCleanTime() {
        return cleanTime;
    }

    public Directory getDirectory() {
        return directory;
    }

    public File getFile() {
        // The File is built once and cached, so a later setDirectory does not change it. With
        // neither a file nor a directory the result is null.
        if(file == null && getDirectory() != null) {
            file = new File(getDirectory().getDir(), getName());
        }

        return file;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        // This branch runs only when no name was ever set: "a" and "mp3" give "a.mp3". Changing
        // the parts after that does not update the cached name.
        if(name == null) {
            name = new StringBuilder(firstName).append(".").append(lastName).toString();
        }
        return name;
    }

    public void setCleanTime(Date cleanTime) {
        this.cleanTime = cleanTime;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    public void setFile(File file) {
        // Taking the name from the file's last path element also fills firstName and lastName
        // through setName.
        String name = file.getName();
        setName(name);
        this.file = file;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setName(String name) {
        this.name = name;
        // Splits at the last dot: "x.tar.gz" gives "x.tar" and "gz". With no dot, the whole
        // name is the first part and the last part is empty.
        int i = name.lastIndexOf(".");
        if(i < 0) {
            this.firstName = name;
            this.lastName = "";
            return;
        }
        this.firstName = name.substring(0, i);
        this.lastName = name.substring(i + 1);
    }
}
