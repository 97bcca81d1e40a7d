/*
 * Shows one group's edit form. showPage first fetches every grantable permission, then, for a
 * stored group, the group itself, and render builds the form from both. render keeps the group and
 * its checkboxes in fields that save and confirmDelete later read, so those handlers act on the
 * last rendered group. Save, delete and cancel each end by moving browser history back to the
 * groups list.
 */
package com.garletia.console.client.security;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.ui.FlowPanel;
import com.garletia.console.security.UserGroup;

import java.util.ArrayList;
import java.util.List;

import org.mule.galaxy.ee.common.rpc.ServerServiceAsync;
import org.mule.galaxy.web.client.admin.AdministrationPanel;
import org.mule.galaxy.web.client.ui.field.RequiredTextField;
import org.mule.galaxy.web.client.ui.panel.AbstractErrorShowingComposite;
import org.mule.galaxy.web.client.ui.panel.FullContentPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Admin pages `groups/new` and `groups/<id>`: a group's name and a checkbox for each permission it
 * can grant; "Save" stores the group and returns to the list.
 */
public class ManageGroupsForm extends AbstractErrorShowingComposite {
    private final AdministrationPanel adminPanel;
    private final GroupServiceAsync groupService = GroupService.Util.getInstance();
    private final FlowPanel panel = new FlowPanel();
    /**
     * Set by render; for a new group it is a fresh UserGroup with a null id, which saveGroup then
     * adds.
     */
    private UserGroup group;
    private TextField<String> nameField;
    /**
     * One box per grantable permission, in the order getPermissions returned them; save reads the
     * box labels back as permission names.
     */
    private final List<CheckBox> permissionBoxes = new ArrayList<CheckBox>();

    /**
     * Permissions are granted for all servers, so the server service is not needed here.
     */
    public ManageGroupsForm(AdministrationPanel adminPanel, ServerServiceAsync<?> serverService) {
        this.adminPanel = adminPanel;
        initWidget(panel);
    }

    /**
     * params: ["new"] for a new group, [id] for a stored one.
     */
    @Override
    public void showPage(List<String> params) {
        super.showPage(params);
        // Empties the page at once, so an earlier group's form is not shown while the calls are
        // pending.
        panel.clear();
        // No parameters, or a first parameter of "new", give null; ["7"] gives "7", which is then
        // fetched.
        final String id = params.size() > 0 && !"new".equals(params.get(0)) ? params.get(0) : null;
        // Permissions come first, so they are in hand when render runs; the group call is nested
        // in this callback rather than run alongside it.
        groupService.getPermissions(new AbstractCallback<List<String>>(adminPanel) {
            public void onCallSuccess(final List<String> permissions) {
                if (id == null) {
                    render(new UserGroup(), permissions);
                    return;
                }
                groupService.getGroup(id, new AbstractCallback<UserGroup>(adminPanel) {
                    public void onCallSuccess(UserGroup result) {
                        render(result, permissions);
                    }
                });
            }
        });
    }

    private void render(UserGroup userGroup, List<String> permissions) {
        group = userGroup;
        panel.clear();
        ContentPanel contentPanel = new FullContentPanel();
        contentPanel.setHeading(group.getId() == null ? "New Group" : "Edit Group: " + group.getName());
        FormPanel form = new FormPanel();
        form.setHeaderVisible(false);
        form.setBorders(false);

        nameField = new RequiredTextField();
        nameField.setId("GROUP_NAME_ID");
        nameField.setFieldLabel("Name");
        nameField.setValue(group.getName());
        form.add(nameField);

        CheckBoxGroup boxes = new CheckBoxGroup();
        boxes.setFieldLabel("Permissions");
        boxes.setOrientation(Style.Orientation.VERTICAL);
        // The list is a field that outlives each render; clearing it keeps save from reading the
        // boxes of an earlier form.
        permissionBoxes.clear();
        for (String permission : permissions) {
            CheckBox box = new CheckBox();
            box.setBoxLabel(permission);
            // A permission the group holds that is not among the grantable ones gets no box;
            // because save rebuilds the list only from boxes, it is not kept after saving.
            box.setValue(group.getPermissions().contains(permission));
            permissionBoxes.add(box);
            boxes.add(box);
        }
        form.add(boxes);

        form.addButton(new Button("Save", new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                save();
            }
        }));
        form.addButton(new Button("Cancel", new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent ce) {
                History.newItem("groups");
            }
        }));
        // Delete is offered only for a stored group; a new one has no id to delete.
        if (group.getId() != null) {
            form.addButton(new Button("Delete", new SelectionListener<ButtonEvent>() {
                @Override
                public void componentSelected(ButtonEvent ce) {
                    confirmDelete();
                }
            }));
        }
        contentPanel.add(form);
        panel.add(contentPanel);
    }

    private void save() {
        // Stops without touching the group or calling the server when the required name field
        // fails validation.
        if (!nameField.validate()) {
            return;
        }
        // The trimmed name is written into the rendered group object itself, so it stays changed
        // in memory even if the save call fails.
        group.setName(nameField.getValue().trim());
        List<String> granted = new ArrayList<String>();
        for (CheckBox box : permissionBoxes) {
            // Boolean.TRUE.equals treats a null box value as unchecked.
            if (Boolean.TRUE.equals(box.getValue())) {
                granted.add(box.getBoxLabel());
            }
        }
        group.setPermissions(granted);
        groupService.saveGroup(group, new AbstractCallback<String>(adminPanel) {
            public void onCallSuccess(String id) {
                History.newItem("groups");
            }
        });
    }

    private void confirmDelete() {
        MessageBox.confirm("Confirm", "Are you sure you want to delete the group " + group.getName() + "?",
                           new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent be) {
                // Only the Yes button deletes; any other choice closes the box with no call.
                if (Dialog.YES.equals(be.getButtonClicked().getItemId())) {
                    groupService.deleteGroup(group.getId(), new AbstractCallback<Void>(adminPanel) {
                        public void onCallSuccess(Void result) {
                            History.newItem("groups");
                        }
                    });
                }
            }
        });
    }
}
