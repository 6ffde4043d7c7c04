/*
 * Page side of Custom/ContentWebView. The view polls TCH.Payload.version every 100 ms; when it
 * changes, it reads TCH.Payload.actionData ({"action": ..., "data": ...}) and hands it to the
 * screen's ProcessJsAction.
 */
var TCH = window.TCH || {};

TCH.Payload = {
    version: 0,
    actionData: null,

    Set: function (action, data) {
        TCH.Payload.actionData = { action: action, data: data };
        TCH.Payload.version += 1;
    }
};

/*
 * A tap on a link with an href becomes a "go-to-url" action. A link that names a listing with
 * data-listing-type and data-listing-id also sends listingType and listingId, so the app opens its
 * own detail screen instead of the web page. Links without an href (for example the ones that call
 * TCH.Payload.Set in their onclick) are left alone.
 */
document.addEventListener("click", function (event) {
    var link = event.target;
    while (link && link.tagName !== "A") {
        link = link.parentElement;
    }
    if (!link || !link.getAttribute("href")) {
        return;
    }
    event.preventDefault();

    var data = { url: link.href };
    var listingType = link.getAttribute("data-listing-type");
    var listingId = link.getAttribute("data-listing-id");
    if (listingType && listingId) {
        data.listingType = parseInt(listingType, 10);
        data.listingId = parseInt(listingId, 10);
    }
    TCH.Payload.Set("go-to-url", data);
}, false);
