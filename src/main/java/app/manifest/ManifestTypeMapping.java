package app.manifest;
