/*
 * Stores one file per key in a directory and tracks entries in an access-ordered map, so iteration
 * starts at the least recently used entry. edit hands out a single Editor per key; its stream
 * writes key.tmp, and completeEdit renames that over the key file and marks the entry readable.
 * get returns a Snapshot of the committed file, and flush deletes entries in least-recently-used
 * order until the files fit in maxSize. All map access is synchronized on the cache.
 */
package com.duapps.ad.video2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 视频文件的磁盘缓存: 一个 key 一个文件, 写入先进临时文件, 提交后可读; 超过容量时删除最久未用的
 */
public final class DiskLruCache {
    private final File directory;
    private final long maxSize;
    /**
     * The third argument, true, selects access order: each get or put moves an entry to the end,
     * so iteration begins with the entry used longest ago.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(0, 0.75f, true);
    /**
     * Indices are given out in creation order and never reused; removeEntry finds entries by this
     * number.
     */
    private int nextIndex;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, long maxSize) {
        directory.mkdirs();
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        File[] files = directory.listFiles();
        if (files != null) {
            // Sorting by modification time inserts the oldest files first, so they are the first
            // to be evicted after open.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                // Temporary files left by unfinished edits are deleted; every other file becomes a
                // readable entry keyed by its file name.
                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                } else {
                    Entry entry = new Entry(cache, file.getName(), cache.nextIndex++);
                    entry.readable = true;
                    cache.entries.put(entry.key, entry);
                }
            }
        }
        return cache;
    }

    public synchronized Editor edit(String key) {
        Entry entry = entries.get(key);
        // A new key gets an entry that stays unreadable until its edit commits, so get returns
        // null for it in the meantime.
        if (entry == null) {
            entry = new Entry(this, key, nextIndex++);
            entries.put(key, entry);
        } else if (entry.editor != null) {
            // Only one editor per key at a time: a second call returns null until completeEdit
            // clears the first editor.
            return null;
        }
        entry.editor = new Editor(this, entry);
        return entry.editor;
    }

    public synchronized Snapshot get(String key) {
        Entry entry = entries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        return new Snapshot(new File[] {entry.cleanFile()});
    }

    synchronized void completeEdit(Editor editor, boolean success) {
        Entry entry = editor.entry;
        File dirty = entry.dirtyFile();
        // On success the old clean file is deleted and the temp file renamed; a failed rename
        // makes readable false. On failure, or when nothing was written, the temp file is deleted
        // and readable keeps its old value, so an earlier committed version stays available.
        if (success && dirty.exists()) {
            File clean = entry.cleanFile();
            clean.delete();
            entry.readable = dirty.renameTo(clean);
        } else {
            dirty.delete();
        }
        entry.editor = null;
        // This drops an entry for a new key whose first edit failed, as well as any entry whose
        // rename failed.
        if (!entry.readable) {
            entries.remove(entry.key);
        }
    }

    synchronized boolean removeEntry(int index) {
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            // Entries under edit are passed over; the method returns false when no idle entry has
            // that index.
            if (entry.index == index && entry.editor == null) {
                entry.cleanFile().delete();
                it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized void flush() {
        // Only committed files count, and a missing file has length 0. Example: maxSize 100 with
        // files of 60 and then 50 gives 110, so the older 60 is deleted and size falls to 50.
        long size = 0;
        for (Entry entry : entries.values()) {
            size += entry.cleanFile().length();
        }
        Iterator<Entry> it = entries.values().iterator();
        while (size > maxSize && it.hasNext()) {
            Entry eldest = it.next();
            // Entries under edit are skipped, so the loop can end still above maxSize.
            if (eldest.editor == null) {
                size -= eldest.cleanFile().length();
                eldest.cleanFile().delete();
                it.remove();
            }
        }
    }

    public static final class Entry {
        final DiskLruCache cache;
        final String key;
        public final int index;
        boolean readable;
        Editor editor;

        Entry(DiskLruCache cache, String key, int index) {
            this.cache = cache;
            this.key = key;
            this.index = index;
        }

        File cleanFile() {
            return new File(cache.directory, key);
        }

        File dirtyFile() {
            return new File(cache.directory, key + ".tmp");
        }
    }

    public static final class Editor {
        public final DiskLruCache cache;
        public final Entry entry;
        public boolean hasErrors;
        public boolean committed;

        Editor(DiskLruCache cache, Entry entry) {
            this.cache = cache;
            this.entry = entry;
        }

        /** 写入出错时不抛出, 只记下 hasErrors, 由提交方决定丢弃 */
        public OutputStream newOutputStream() throws FileNotFoundException {
            // FilterOutputStream.write(byte[]) goes through the overridden three-argument write,
            // so bulk writes also record errors instead of throwing; opening the FileOutputStream
            // replaces any earlier temp file.
            return new FilterOutputStream(new FileOutputStream(entry.dirtyFile())) {
                @Override
                public void write(byte[] buffer, int offset, int length) {
                    try {
                        out.write(buffer, offset, length);
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }

                @Override
                public void flush() {
                    try {
                        out.flush();
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }
            };
        }

        public void abort() {
            // Does nothing once committed is set; otherwise it deletes the temp file through
            // completeEdit and frees the key for a new edit.
            if (!committed) {
                cache.completeEdit(this, false);
            }
        }
    }

    public static final class Snapshot {
        public final File[] files;

        Snapshot(File[] files) {
            this.files = files;
        }
    }
}
