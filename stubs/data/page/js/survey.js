function showConfig() {
    document.getElementById("config").textContent = Survey.gameConfig();
}

function Back() {
    Survey.Close("back");
}
