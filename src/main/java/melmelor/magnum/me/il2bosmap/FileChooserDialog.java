/*
 * Shows a dialog listing the regular files in one folder, lets the user pick or type a file name,
 * and reports the chosen path, with a mode value, to a FileSelectionListener. newInstance stores
 * mode, folder and a preset name as arguments, and onCreateDialog reads them. The list, adapter
 * and button handlers are wired only once the dialog is shown. The outer files list is the same
 * list the adapter displays, so loadFiles and deleteFile change what is shown. A listener must be
 * set with setListener; without one, confirming neither reports nor closes the dialog.
 */
package melmelor.magnum.me.il2bosmap;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileChooserDialog extends DialogFragment {
    public interface FileSelectionListener {
        void onFileSelected(int mode, String path);
        void onSelectionCancelled(int mode);
    }

    /**
     * Shared with FileListAdapter, which keeps a reference to this same list.
     */
    private final ArrayList files = new ArrayList();
    private FileSelectionListener listener;
    private FileListAdapter adapter;
    private int mode;
    private String rootDir;
    private TextView emptyView;
    private EditText filenameInput;

    public FileChooserDialog() {
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {
        public final View rowView;
        public final TextView nameText;
        public final TextView dateText;
        /**
         * Set when a tap selects the row. A second tap confirms only while it is set, and binding
         * the holder to an unselected position clears it.
         */
        public boolean checked;

        public FileViewHolder(View view) {
            super(view);
            rowView = view;
            nameText = (TextView) view.findViewById(R.id.text);
            dateText = (TextView) view.findViewById(R.id.date);
            checked = false;

            ((ImageButton) view.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteFile(getAdapterPosition());
                }
            });
        }
    }

    /**
     * The entry and its row leave the list together, once the file is gone; a file that can't be
     * deleted keeps both.
     */
    private void deleteFile(int position) {
        // An entry whose file is not a regular file, for example one already removed on disk,
        // leaves the list without a delete attempt.
        File file = (File)files.get(position);
        if (file.isFile() && !file.delete()) {
            Toast.makeText(getActivity(), R.string.not_deletable, Toast.LENGTH_SHORT).show();
            return;
        }

        files.remove(position);
        adapter.notifyItemRemoved(position);
    }

    private class FileListAdapter extends RecyclerView.Adapter<FileViewHolder> {
        private List files;
        /**
         * Adapter position of the highlighted row, -1 while none is selected.
         */
        private int selectedPosition = -1;
        private SimpleDateFormat dateFormat;

        public FileListAdapter(List files) {
            this.files = files;
            this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.list_file_row, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, final int position) {
            File file = (File)files.get(position);
            Date lastModified = new Date(file.lastModified());

            holder.nameText.setText(file.getName());
            holder.dateText.setText(dateFormat.format(lastModified));

            // The selected row is drawn light grey. Every other bound row is transparent and loses
            // its checked flag, so a recycled holder can't confirm on its first tap.
            if (position == selectedPosition) {
                holder.rowView.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.rowView.setBackgroundColor(Color.TRANSPARENT);
                holder.checked = false;
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // It takes two taps to confirm. The first tap on a row moves the highlight
                    // there, fills the name field and redraws both the old and new rows. A second
                    // tap on that same highlighted row confirms its file. For example, tapping row
                    // 2 then row 2 confirms row 2, while row 2 then row 4 only moves the
                    // highlight.
                    if (holder.getAdapterPosition() == selectedPosition && holder.checked) {
                        String filename = ((File)files.get(holder.getAdapterPosition())).getName();
                        confirmFile(filename);
                    } else {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = holder.getLayoutPosition();
                        showFileName(holder.getLayoutPosition());
                        holder.checked = true;
                        notifyItemChanged(selectedPosition);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    private void showFileName(int index) {
        File file = (File)files.get(index);
        filenameInput.setText(file.getName());
    }

    public static FileChooserDialog newInstance(int mode, String rootDir, String filename) {
        FileChooserDialog dialog = new FileChooserDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("root_dir", rootDir);
        args.putString("filename", filename);
        dialog.setArguments(args);
        return dialog;
    }

    private void confirmFile(String filename) {
        if (listener == null) {
            return;
        }

        // Folder and name are joined with '/', and the name is used as given, so in save mode it
        // may name a file not yet on disk.
        String path = rootDir + '/' + filename;
        listener.onFileSelected(mode, path);
        dismiss();
    }

    private boolean loadFiles() {
        // A missing folder is created. A path that exists but is not a folder, or a folder that
        // can't be created, returns false and leaves the list and the empty view untouched.
        File rootDirPath = new File(rootDir);
        if (rootDirPath.exists()) {
            if (!rootDirPath.isDirectory()) {
                return false;
            }
        } else if (!rootDirPath.mkdirs()) {
            return false;
        }

        File[] files = rootDirPath.listFiles();
        this.files.clear();

        // listFiles returns null when the folder can't be read, which leaves an empty list.
        // Subfolders are skipped, and the order is whatever listFiles gives.
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }

                this.files.add(file);
            }
        }

        emptyView.setVisibility(this.files.isEmpty() ? View.VISIBLE : View.GONE);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        mode = arguments.getInt("mode");
        rootDir = arguments.getString("root_dir");
        final String filename = arguments.getString("filename");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_file_selection, null);
        // Mode 1 uses the save string for the positive button; every other mode uses the open
        // string.
        final int actionString = mode == 1 ? R.string.save : R.string.open;

        // Buttons get null listeners here and real ones in onShow. A handler set through getButton
        // replaces the default click that dismisses, so confirmFile can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_file)
                .setView(container)
                .setPositiveButton(actionString, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog alertDialog = (AlertDialog)dialogInterface;

                // Views inside the custom content are looked up after show, once the dialog's
                // content is in place.
                emptyView = (TextView) alertDialog.findViewById(R.id.blank_list);
                filenameInput = (EditText) alertDialog.findViewById(R.id.filename_input);

                if (filename != null) {
                    // The preset name is selected so that typing replaces it.
                    filenameInput.setText(filename);
                    filenameInput.selectAll();
                }

                loadFiles();

                RecyclerView recyclerView = (RecyclerView) alertDialog.findViewById(R.id.forecast_card_list);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                recyclerView.addItemDecoration(new DividerItemDecoration(
                    recyclerView.getContext(),
                    linearLayoutManager.getOrientation()
                ));
                recyclerView.setLayoutManager(linearLayoutManager);
                adapter = new FileListAdapter(files);
                recyclerView.setAdapter(adapter);

                Button save = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmFile(filenameInput.getText().toString());
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSelectionCancelled(mode);
                        }

                        dismiss();
                    }
                });
            }
        });

        // The window resizes when the keyboard opens, keeping the name field and buttons on
        // screen.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained fragment, clearing the dismiss message keeps view teardown on a
        // configuration change from dismissing the dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    public void setListener(FileSelectionListener listener) {
        this.listener = listener;
    }
}
