/*
 * Shows a server-described form (UiProtocol.FormModel) as a modal screen and sends the user's
 * input back as text messages through EchoTownClient.send. The model id picks the layout: waypoint
 * forms swap their "icon" field for a paged icon picker, "create" adds avatar and banner previews
 * with upload buttons, "avatar"/"banner" show only file buttons, and "image" adds a file button
 * next to the inputs. init builds the edit boxes and stores the geometry in fields.
 * extractBackground and extractRenderState then walk model.fields() with the same 50-pixel step
 * and skip rule, so frames and labels line up with the boxes. Cancelling or closing sends CANCEL
 * with the form id, and for the create form it also clears the upload previews.
 */
package echo.echotown.client.ui;

import echo.echotown.client.EchoTownClient;
import echo.echotown.client.net.UiProtocol;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class TownFormScreen extends EchoTownScreen {
    /**
     * Field order and the waypoint "icon" skip rule drive the vertical layout in init,
     * extractBackground and extractRenderState alike.
     */
    private final UiProtocol.FormModel model;
    /**
     * Keyed by field key; insertion order is kept so the generic SUBMIT payload lists the values
     * in model order.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Shell and form geometry are computed in init and only read by the render and click code, so
     * they are valid only after init has run.
     */
    private int shellX;
    private int shellY;
    private int shellW;
    private int shellH;
    private int formX;
    private int formW;
    private int createPreviewY;
    private int createPreviewH;
    /**
     * Holds the icon key sent on waypoint submit; it starts at the catalog default and init
     * overwrites it from the model's "icon" field when there is one.
     */
    private String selectedWaypointIcon = MapIconCatalog.DEFAULT;
    private int waypointIconPage;
    private int waypointIconY;
    /**
     * The default 6 applies only until init recomputes the value for waypoint forms.
     */
    private int waypointIconsPerPage = 6;

    public TownFormScreen(UiProtocol.FormModel model) { super(Component.literal(model.title())); this.model = model; }

    @Override
    protected void init() {
        // init can run again on the same screen, for example after a resize, so old boxes are
        // dropped first; otherwise stale entries would end up in the payload.
        fields.clear();
        UiLayout.Box box = UiLayout.window(width, height);
        shellX = box.x(); shellY = box.y(); shellW = box.w(); shellH = box.h();

        boolean imageForm = isImageForm();
        boolean localImageForm = isLocalImageForm();
        boolean createForm = isCreateForm();

        // The form width is capped at 520 and keeps 20 px of margin on each side; for example a
        // shell width of 400 gives 360, and formX = shellX + 20.
        formW = Math.min(520, shellW - 40);
        formX = shellX + (shellW - formW) / 2;

        // Локальные формы изображений не содержат полей ввода.
        int fieldY = shellY + 104;
        if (!localImageForm) {
            for (UiProtocol.FormField field : model.fields()) {
                // The icon value only seeds the picker, so it gets no edit box and no 50-pixel
                // row.
                if (isWaypointForm() && "icon".equalsIgnoreCase(field.key())) {
                    selectedWaypointIcon = MapIconCatalog.normalize(field.initialValue());
                    continue;
                }
                // Vertically centres the text inside the 30-high frame drawn at fieldY + 12; with
                // a lineHeight of 9 the offset is (30 - 9) / 2 = 10.
                EditBox edit = new EditBox(font, formX + 11, fieldY + 12 + Math.max(0, (30 - font.lineHeight) / 2),
                        formW - 22, font.lineHeight + 2, Component.literal(field.label()));
                // A zero or negative maxLength from the model becomes 1.
                edit.setMaxLength(Math.max(1, field.maxLength()));
                edit.setValue(field.initialValue());
                edit.setBordered(false);
                edit.setTextColor(0xFFF3F3F3);
                edit.setTextShadow(false);
                fields.put(field.key(), edit);
                addRenderableWidget(edit);
                // This step must equal the one used in extractBackground and extractRenderState,
                // or frames and labels drift away from the boxes.
                fieldY += 50;
            }
        }
        if (isWaypointForm()) {
            // The picker strip sits just below the last field row.
            waypointIconY = fieldY + 12;
            // Clamps to 4..8 icons per page; formW 520 gives 456 / 36 = 12, so 8, and formW 200
            // gives 3, so 4.
            waypointIconsPerPage = Math.max(4, Math.min(8, Math.max(1, (formW - 64) / 36)));
            int selectedIndex = 0;
            // Looks for the catalog position of the selected key; an unknown key leaves index 0,
            // so page 0.
            for (int i = 0; i < MapIconCatalog.icons().size(); i++) {
                if (MapIconCatalog.icons().get(i).key().equals(selectedWaypointIcon)) { selectedIndex = i; break; }
            }
            // Opens on the page that holds the selection; index 13 with 8 per page gives page 1.
            waypointIconPage = selectedIndex / waypointIconsPerPage;
        }

        if (createForm) {
            // The preview height fills the space down to 106 px above the shell bottom, clamped to
            // 54..82; for example shellH 400 gives 400 - 106 - 216 = 78.
            createPreviewY = shellY + 216;
            createPreviewH = Math.max(54, Math.min(82, shellY + shellH - 106 - createPreviewY));
            int gap = 12;
            int half = (formW - gap) / 2;
            int imageButtonY = createPreviewY + createPreviewH + 7;
            // The button subtitle reflects whether a preview existed when init ran.
            addRenderableWidget(new ColorButton(formX, imageButtonY, half, 24, "Аватарка",
                    ImageFileUploader.hasPreview("CREATE_AVATAR") ? "Изменить файл" : "Прикрепить файл",
                    () -> ImageFileUploader.choose(this, "CREATE_AVATAR")));
            addRenderableWidget(new ColorButton(formX + half + gap, imageButtonY, half, 24, "Баннер",
                    ImageFileUploader.hasPreview("CREATE_BANNER") ? "Изменить файл" : "Прикрепить файл",
                    () -> ImageFileUploader.choose(this, "CREATE_BANNER")));
        }

        int buttonY = shellY + shellH - 48;
        // For the delete form the confirm button reads "Удалить" and receives the danger flag.
        boolean danger = "delete".equals(model.id());
        // Local image forms get two half-width buttons, image forms get three thirds, and every
        // other form gets confirm and cancel halves.
        if (localImageForm) {
            int gap = 12;
            int bw = (formW - gap) / 2;
            addRenderableWidget(new ColorButton(formX, buttonY, bw, 24, "Выбрать файл", "Открыть проводник", this::chooseImageFile));
            addRenderableWidget(new ColorButton(formX + bw + gap, buttonY, bw, 24, "Отмена", "", this::cancel));
        } else if (imageForm) {
            int gap = 10;
            // Three buttons with two 10-px gaps; formW 520 gives (520 - 20) / 3 = 166 each.
            int bw = (formW - gap * 2) / 3;
            addRenderableWidget(new ColorButton(formX, buttonY, bw, 24, "Сохранить ссылку", "", this::submit));
            addRenderableWidget(new ColorButton(formX + bw + gap, buttonY, bw, 24, "Выбрать файл", "", this::chooseImageFile));
            addRenderableWidget(new ColorButton(formX + (bw + gap) * 2, buttonY, bw, 24, "Отмена", "", this::cancel));
        } else {
            int bw = (formW - 12) / 2;
            addRenderableWidget(new ColorButton(formX, buttonY, bw, 24, danger ? "Удалить" : "Подтвердить", "", this::submit, danger));
            addRenderableWidget(new ColorButton(formX + bw + 12, buttonY, bw, 24, "Отмена", "", this::cancel));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        UiTheme.modalBackdrop(g, width, height);
        UiTheme.modal(g, shellX, shellY, shellW, shellH);

        // Mirrors the row loop in init so each frame lands under its edit box.
        int fieldY = shellY + 104;
        if (!isLocalImageForm()) {
            for (UiProtocol.FormField field : model.fields()) {
                if (isWaypointForm() && "icon".equalsIgnoreCase(field.key())) continue;
                EditBox edit = fields.get(field.key());
                // The frame is drawn as focused only when its edit box exists and currently has
                // focus.
                UiTheme.input(g, formX, fieldY + 12, formW, 30, edit != null && edit.isFocused());
                fieldY += 50;
            }
        }

        if (isWaypointForm()) {
            // The 42-px strip height matches the hover and click bounds in drawWaypointIconPicker
            // and handleWaypointIconClick.
            UiTheme.fill(g, formX, waypointIconY, formW, 42, 0xFF111111);
        }

        if (isCreateForm()) {
            int gap = 12;
            int half = (formW - gap) / 2;
            UiTheme.fill(g, formX, createPreviewY, half, createPreviewH, 0xFF111111);
            UiTheme.fill(g, formX + half + gap, createPreviewY, half, createPreviewH, 0xFF111111);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.text(font, UiKit.shorten(model.title(), 42), formX, shellY + 32, 0xFFF3F3F3, false);
        g.text(font, UiKit.shorten(model.description(), 64), formX, shellY + 52, 0xFFA7A7A7, false);

        int fieldY = shellY + 104;
        if (!isLocalImageForm()) {
            for (UiProtocol.FormField field : model.fields()) {
                if (isWaypointForm() && "icon".equalsIgnoreCase(field.key())) continue;
                g.text(font, field.label().toUpperCase(), formX + 1, fieldY, 0xFF727272, false);
                fieldY += 50;
            }
        }

        if (isWaypointForm()) {
            drawWaypointIconPicker(g, mouseX, mouseY);
        }

        if (isCreateForm()) {
            int gap = 12;
            int half = (formW - gap) / 2;
            g.text(font, "АВАТАРКА", formX + 1, createPreviewY - 13, 0xFF727272, false);
            g.text(font, "БАННЕР", formX + half + gap + 1, createPreviewY - 13, 0xFF727272, false);
            ImageFileUploader.drawPreview(g, "CREATE_AVATAR", formX, createPreviewY, half, createPreviewH, true);
            ImageFileUploader.drawPreview(g, "CREATE_BANNER", formX + half + gap, createPreviewY, half, createPreviewH, false);
            // Upload progress takes precedence over the picker-open hint on the create form.
            if (ImageFileUploader.active()) {
                g.text(font, "Загрузка файла: " + ImageFileUploader.progressPercent() + "%", formX, shellY + shellH - 70, 0xFF385EA6, false);
            } else if (ImageFileUploader.pickerOpen()) {
                g.text(font, "Открыт проводник — выбери изображение", formX, shellY + shellH - 70, 0xFF385EA6, false);
            }
        }

        if (isImageForm()) {
            // Priority order: open file picker, then transfer progress, then a static hint that
            // differs between local image forms and the image form.
            String help = ImageFileUploader.pickerOpen()
                    ? "Открыт проводник — выбери изображение."
                    : ImageFileUploader.active()
                    ? "Передача файла: " + ImageFileUploader.progressPercent() + "%"
                    : isLocalImageForm() ? "Нажми «Выбрать файл», чтобы открыть проводник." : "Можно вставить ссылку или выбрать файл с компьютера.";
            g.text(font, help, formX, shellY + shellH - 68, ImageFileUploader.active() || ImageFileUploader.pickerOpen() ? 0xFF385EA6 : 0xFF727272, false);
        }
        // Widgets are drawn by super after the labels and picker.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Escape-style closing sends the same CANCEL as the cancel button; cancel repeats these steps
     * itself and clears the screen directly instead of calling this method.
     */
    @Override public void onClose() { EchoTownClient.send("CANCEL|" + model.id()); if (isCreateForm()) ImageFileUploader.clearCreatePreviews(); super.onClose(); }

    private void submit() {
        // The create form refuses to submit while a file is being chosen or transferred, and shows
        // a toast instead.
        if (isCreateForm() && (ImageFileUploader.active() || ImageFileUploader.pickerOpen())) {
            CustomToast.show("Загрузка", "Дождись завершения загрузки аватарки или баннера.", true);
            return;
        }
        // A null id becomes empty, which matches neither waypoint branch and falls through to the
        // generic SUBMIT.
        String normalizedId = model.id() == null ? "" : model.id().trim().toLowerCase(Locale.ROOT);
        if ("waypoint_create".equals(normalizedId)) {
            EditBox name = fields.get("name");
            // Message format is WAYPOINT_CREATE_CONFIRM|name|icon; a missing name box sends
            // "Метка", and the icon key is normalized again before sending.
            EchoTownClient.send("WAYPOINT_CREATE_CONFIRM|" + UiProtocol.encodeValue(name == null ? "Метка" : name.getValue()) + "|" + MapIconCatalog.normalize(selectedWaypointIcon));
            CustomToast.show("Метки", "Сохранение метки…", false);
            return;
        }
        if ("waypoint_edit".equals(normalizedId)) {
            EditBox name = fields.get("name");
            EditBox x = fields.get("x");
            EditBox z = fields.get("z");
            // The edit message adds encoded x and z between name and icon, each empty when its box
            // is absent.
            EchoTownClient.send("WAYPOINT_EDIT_CONFIRM|" + UiProtocol.encodeValue(name == null ? "Метка" : name.getValue()) + "|"
                    + UiProtocol.encodeValue(x == null ? "" : x.getValue()) + "|"
                    + UiProtocol.encodeValue(z == null ? "" : z.getValue()) + "|"
                    + MapIconCatalog.normalize(selectedWaypointIcon));
            CustomToast.show("Метки", "Сохранение изменений…", false);
            return;
        }
        // The generic payload is newline-separated: "SUBMIT", the id, then key|encodedValue per
        // box; an id "rename" with field name "A" gives "SUBMIT\nrename\nname|" followed by the
        // encoded "A".
        StringBuilder payload = new StringBuilder("SUBMIT\n").append(model.id());
        for (Map.Entry<String, EditBox> entry : fields.entrySet()) payload.append('\n').append(entry.getKey()).append('|').append(UiProtocol.encodeValue(entry.getValue().getValue()));
        EchoTownClient.send(payload.toString());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Выбор иконки и листание страниц — левой кнопкой мыши.
        if (isWaypointForm() && event.button() == 0 && handleWaypointIconClick(event.x(), event.y())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    private void drawWaypointIconPicker(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, "ИКОНКА", formX + 1, waypointIconY - 13, 0xFF727272, false);
        int arrowW = 24;
        int innerX = formX + arrowW + 6;
        int innerW = formW - arrowW * 2 - 12;
        // Each slot is at least 24 px wide; formW 520 gives innerW 460, and with 8 per page slotW
        // is 57.
        int slotW = Math.max(24, innerW / waypointIconsPerPage);
        int start = waypointIconPage * waypointIconsPerPage;
        // Ceiling division with at least one page: 20 icons at 8 per page give 3 pages, and an
        // empty catalog gives 1.
        int pageCount = Math.max(1, (MapIconCatalog.icons().size() + waypointIconsPerPage - 1) / waypointIconsPerPage);

        boolean leftHover = mouseX >= formX && mouseX < formX + arrowW && mouseY >= waypointIconY && mouseY < waypointIconY + 42;
        boolean rightHover = mouseX >= formX + formW - arrowW && mouseX < formX + formW && mouseY >= waypointIconY && mouseY < waypointIconY + 42;
        UiTheme.fill(g, formX, waypointIconY, arrowW, 42, leftHover ? 0xFF171717 : 0xFF1D1D1D);
        UiTheme.fill(g, formX + formW - arrowW, waypointIconY, arrowW, 42, rightHover ? 0xFF171717 : 0xFF1D1D1D);
        // An arrow is dimmed when there is no page in its direction.
        g.text(font, "‹", formX + 8, waypointIconY + 16, waypointIconPage > 0 ? 0xFFF3F3F3 : 0xFF4B4B4B, false);
        g.text(font, "›", formX + formW - 16, waypointIconY + 16, waypointIconPage < pageCount - 1 ? 0xFFF3F3F3 : 0xFF4B4B4B, false);

        String hoveredLabel = null;
        for (int i = 0; i < waypointIconsPerPage; i++) {
            int index = start + i;
            if (index >= MapIconCatalog.icons().size()) break;
            MapIconCatalog.Icon icon = MapIconCatalog.icons().get(index);
            int sx = innerX + i * slotW;
            // Leaves a 4-px gap between cells, but never makes a cell narrower than 22.
            int cellW = Math.max(22, slotW - 4);
            boolean selected = icon.key().equals(selectedWaypointIcon);
            boolean hovered = mouseX >= sx && mouseX < sx + cellW && mouseY >= waypointIconY + 3 && mouseY < waypointIconY + 39;
            UiTheme.fill(g, sx, waypointIconY + 3, cellW, 36, selected ? 0xFF10182A : hovered ? 0xFF171717 : 0xFF1D1D1D);
            if (selected) UiTheme.fill(g, sx, waypointIconY + 36, cellW, 3, 0xFF385EA6);
            int iconSize = 18;
            MapIconCatalog.draw(g, icon.key(), sx + (cellW - iconSize) / 2, waypointIconY + 8, iconSize);
            if (hovered) hoveredLabel = icon.label();
        }
        // The footer shows the hovered icon's label, otherwise the label of the current selection.
        MapIconCatalog.Icon selected = MapIconCatalog.byKey(selectedWaypointIcon);
        String footer = hoveredLabel != null ? hoveredLabel : selected.label();
        g.text(font, UiKit.shorten(footer, 44), formX + 2, waypointIconY + 45, hoveredLabel != null ? 0xFFF3F3F3 : 0xFF727272, false);
    }

    private boolean handleWaypointIconClick(double mouseX, double mouseY) {
        // Clicks above or below the strip return false so the edit boxes and buttons still receive
        // them.
        if (mouseY < waypointIconY || mouseY >= waypointIconY + 42) return false;
        int pageCount = Math.max(1, (MapIconCatalog.icons().size() + waypointIconsPerPage - 1) / waypointIconsPerPage);
        int arrowW = 24;
        // The arrow areas match the drawn arrows, and paging is clamped to 0..pageCount - 1.
        if (mouseX >= formX && mouseX < formX + arrowW) { waypointIconPage = Math.max(0, waypointIconPage - 1); return true; }
        if (mouseX >= formX + formW - arrowW && mouseX < formX + formW) { waypointIconPage = Math.min(pageCount - 1, waypointIconPage + 1); return true; }
        int innerX = formX + arrowW + 6;
        int innerW = formW - arrowW * 2 - 12;
        int slotW = Math.max(24, innerW / waypointIconsPerPage);
        // Clicks inside the strip but outside the slot row are consumed without changing anything.
        if (mouseX < innerX || mouseX >= innerX + slotW * waypointIconsPerPage) return true;
        // Selection uses the full slot width, gaps included; mouseX = innerX + 130 with slotW 57
        // gives slot 2.
        int local = (int) ((mouseX - innerX) / slotW);
        int index = waypointIconPage * waypointIconsPerPage + local;
        // Empty slots on the last page map past the catalog end and are ignored.
        if (index >= 0 && index < MapIconCatalog.icons().size()) selectedWaypointIcon = MapIconCatalog.icons().get(index).key();
        return true;
    }

    private void chooseImageFile() {
        // Only the avatar id maps to AVATAR; every other id, banner and image included, uploads as
        // BANNER.
        ImageFileUploader.choose(this, "avatar".equalsIgnoreCase(model.id()) ? "AVATAR" : "BANNER");
    }

    private boolean isWaypointForm() {
        // Id checks here are case-insensitive but untrimmed, while submit trims before matching
        // waypoint ids.
        return "waypoint_create".equalsIgnoreCase(model.id()) || "waypoint_edit".equalsIgnoreCase(model.id());
    }

    private boolean isCreateForm() { return "create".equalsIgnoreCase(model.id()); }

    /**
     * The image check includes the local forms, so the help line in extractRenderState appears for
     * avatar, banner and image.
     */
    private boolean isImageForm() { return isLocalImageForm() || "image".equalsIgnoreCase(model.id()); }

    private boolean isLocalImageForm() { return "avatar".equalsIgnoreCase(model.id()) || "banner".equalsIgnoreCase(model.id()); }

    /**
     * Sends the same CANCEL as onClose, then closes by setting no screen.
     */
    private void cancel() { EchoTownClient.send("CANCEL|" + model.id()); if (isCreateForm()) ImageFileUploader.clearCreatePreviews(); minecraft.gui.setScreen(null); }
}
