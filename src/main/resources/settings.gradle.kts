rootProject.name = "template.example"
